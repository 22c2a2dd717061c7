package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.util.Set;

import unnamed.BtConnection;
import unnamed.ViewCleaner;

/**
 * Lists the paired devices and the devices detected in the area after
 * discovery. When a device is chosen by the user, the MAC address of the
 * device is sent back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter bluetoothAdapter;

	// Paired and newly discovered devices
	private ArrayAdapter<String> pairedDevicesAdapter, newDevicesAdapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Aplicacion.instance.applyLocale();
		// Setup the window
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The progress feature requested above works only because it comes before setContentView;
		// requesting a window feature after the content is set throws.
		setContentView(R.layout.device_list);
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);
		// Initialize the button to perform device discovery
		final Button scanButton = (Button) findViewById(R.id.button_scan);
		// The button hides itself once discovery starts, so a scan can only be started once per
		// screen.
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startDiscovery();
				v.setVisibility(View.GONE);
			}
		});
		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);
		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(deviceClickListener);
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered under two filters, and onReceive tells them apart by
		// action. onDestroy unregisters it once, which covers both.
		this.registerReceiver(discoveryReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(discoveryReceiver, filter);
		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the screen finishes, but the receiver is already registered, so
		// onDestroy still has to unregister it and must check the adapter for null.
		if (bluetoothAdapter == null){
			Aplicacion.instance.showToast(getString(R.string.bt_not_aval), Toast.LENGTH_LONG);
			finish();
		}else{
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				try{
					// Request code 0. The answer arrives in onActivityResult, which ignores both
					// the request code and the result code.
					startActivityForResult(enableIntent, 0);
				}catch (ActivityNotFoundException e){
					Aplicacion.instance.showToast(getString(R.string.bt_not_aval), Toast.LENGTH_LONG);
					finish();
				}
			}else{
				// Bonded devices are listed here only when Bluetooth is already on; otherwise
				// listing waits for onActivityResult.
				loadBondedDevices();
			}
		}
	}
	
	
	/**
	 * Each row is the name, a newline, then the address, so the click listener can take the
	 * address as the last 17 characters. With no bonded devices, a placeholder row is added, and
	 * clicking it does nothing because it fails the address check.
	 */
	private void loadBondedDevices(){
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a BtConnection state of 0 leads to listing devices. Any other state closes the
		// screen, leaving the RESULT_CANCELED set in onCreate.
		if (BtConnection.getStatus()==0){
			loadBondedDevices();
		}else{
			Aplicacion.instance.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Views are released before super.onDestroy, while the content view can still be found.
		ViewCleaner.clean(this.findViewById(android.R.id.content));
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		this.unregisterReceiver(discoveryReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void startDiscovery() {
		Log.d(TAG, "doDiscovery()");
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// If we're already discovering, stop it
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Request discover from BluetoothAdapter
		bluetoothAdapter.startDiscovery();
	}

	// The on-click listener for all devices in the ListViews
	private OnItemClickListener deviceClickListener = new OnItemClickListener() 	{
		public void onItemClick(AdapterView<?> av, View v, int position, long id) 	{
			// Cancel discovery
			bluetoothAdapter.cancelDiscovery();
			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// A MAC address such as 00:11:22:33:44:55 is 17 characters, with colons at indexes 2
			// and 14. Shorter rows or rows without those colons, such as the placeholders, are
			// ignored and the screen stays open.
			if (info.length()>=17){
				String address = info.substring(info.length() - 17);
				if (address.charAt(2)==':' &&  address.charAt(14)==':'){
					// Create the result Intent and include the MAC address
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 	{
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 	{
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The placeholder is added only when discovery found nothing, so it never sits
				// beside real devices.
				if (newDevicesAdapter.getCount() == 0) 	{
					String noDevices = getResources().getText(R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
				}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Flurry
		FlurryAgent.setCaptureUncaughtExceptions(false);
		// A Flurry session starts here and ends in onPause, so each visible period is one
		// start/end pair.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Flurry
		FlurryAgent.onEndSession(this);
	}
	
}
