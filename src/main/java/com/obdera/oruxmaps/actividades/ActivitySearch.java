/*
 * Looks up addresses with the platform Geocoder, either from the "cadena" search text or, when
 * that is empty, in reverse from the "lat"/"lon" position, and lists up to eight results.
 * startGeocoding runs the lookup on a worker thread held in t and shows a cancelable progress
 * dialog. It hands the list back on the UI thread, where the shared address field feeds
 * AddressAdapter. Tapping a row stores it in addressSel and opens a three-choice dialog. The
 * choice returns through setResult as a newly saved waypoint id or as a position with a directto
 * flag, and the screen then finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.GeoFormatter;
import unnamed.GeoUtils;
import unnamed.ExportDialog;
import unnamed.TrackDatabase;
import unnamed.ViewCleaner;
import unnamed.Waypoint;

public class ActivitySearch extends ListActivity{
	private Aplicacion app;                       
	private ProgressDialog pd;
	private double longitude;
	private double latitude;
	private String query;
	/**
	 * Current geocoder results, written only on the UI thread; null before the lookup ends or
	 * after it fails.
	 */
	private List<Address> address; 
	/**
	 * Worker of the current lookup; cancel and onDestroy interrupt it and set this to null, which
	 * also makes any late result be ignored.
	 */
	private Thread t;
	private Address addressSel;

	@Override
	public void onDestroy() {
		// Interrupting the worker makes it skip its result if the geocoder call returns after this
		// point; the progress dialog is closed along with the screen.
		if (t!=null) {
			t.interrupt();
			t=null;
		}
		if (pd!=null && pd.isShowing())
			pd.dismiss();
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		app=Aplicacion.instance;
		app.applyLocale();

		Intent mIntent = getIntent();
		// Missing coordinates default to 0.0; they serve both as the reverse-lookup point and as
		// the origin for each row's distance.
		latitude = mIntent.getDoubleExtra("lat", 0.0);
		longitude = mIntent.getDoubleExtra("lon", 0.0);
		query =  mIntent.getStringExtra("cadena"); 
		if(query==null || query.length()==0){
			// sin texto: busqueda inversa por posicion
			startGeocoding(null,latitude, longitude);	
		}else{
			startGeocoding(query,latitude, longitude);					 
		}		 

		this.setTitle("");
		// The adapter starts empty, since getCount is 0 while address is null, and is refreshed
		// when the worker delivers results.
		setListAdapter(new AddressAdapter(this));        	         
	}


	private void startGeocoding(final String query, final double latitude, final double longitude){
		final Geocoder gc = new Geocoder(app);
		// Cancelling the dialog interrupts the worker and clears t, so even a result already
		// posted is dropped by the t==worker check.
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (t!=null) {
					t.interrupt();
					t=null;
				}
			}
		};
		showProgressDialog(getString(R.string.proceso_largo),true,true,cl );			 
		t = new Thread() {            
			@Override
			public void run() {
				final Thread worker = this;
				List<Address> found = null;
				try {
					// Both calls ask for at most 8 results; a thrown exception is reported by the
					// catch below with a toast.
					if (query!=null)
						found = gc.getFromLocationName(query, 8);
					else
						found = gc.getFromLocation(latitude, longitude, 8);
					// An interrupt during the blocking call returns here without touching the
					// dialog or the list, which cancel or onDestroy has already handled.
					if (isInterrupted()) return;
				}catch(Exception e){
					// After a failure found stays null, so the step below also shows the
					// no-address toast and finishes the screen after this error toast.
					runOnUiThread(new Runnable() { // para un showText
						public void run() {
							address=null;
							Aplicacion.instance.showToast(R.string.error_geocoding,
									Toast.LENGTH_LONG);
						}
					});
				}
				// Dismissal is posted to the UI thread as well, so it is queued ahead of the
				// result runnable below.
				dismissProgressDialog();
				final List<Address> result = found;
				runOnUiThread(new Runnable() {
					public void run() {
						// Only the current worker may publish: a cancelled lookup has set t to
						// null, and a finishing activity gets no update.
						if (!isFinishing() && t==worker){
							address=result;
							// A null or empty list closes the screen with a toast instead of
							// showing an empty list.
							if (address!=null && address.size()>0){
								((AddressAdapter) getListAdapter()).notifyDataSetChanged();						 
							} else {                            
								if (!isFinishing()){
									Aplicacion.instance.showToast(R.string.noaddress, Toast.LENGTH_LONG);
									finish();                                    								   
								}
							}
						}
					}						        
				});				
			}            
		};
		t.start();		   
	}

	private void showProgressDialog(String mens, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener ) {
		pd = new ProgressDialog(this){
			public boolean onSearchRequested(){
				return false;
			}
		};
		pd.setMessage(mens);
		pd.setIndeterminate(indeterminate);
		pd.setCancelable(cancelable);
		pd.setOnCancelListener(cancelListener);
		pd.show();
	}

	private void dismissProgressDialog(){						
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (pd!=null && pd.isShowing()){
						pd.dismiss();   
					}		
				}catch(Exception e){
					Log.e("oruxmaps->","error dismissing dialog");
				}
				pd=null;				
			}
		});

	}

	class AddressAdapter extends BaseAdapter {
		/**
		 * Distances show at most two decimals, for example 12.3456 becomes "12.35".
		 */
		DecimalFormat df = new DecimalFormat("#.##");

		public AddressAdapter(Context context) {
		} 

		public int getCount() {
			return address!=null?address.size():0;
		}

		public Object getItem(int position) {
			// Items are identified by position only; callers read the address from the address
			// list itself.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			if (v==null)
				v=getLayoutInflater().inflate(R.layout.addresslist, null);
			// Rows exist only while address is non-null, because getCount is 0 otherwise.
			Address adr = address.get(position);

			TextView tvNombre=(TextView) v.findViewById(R.id.Tv_nombre);
			TextView tvDist=(TextView) v.findViewById(R.id.Tv_dist);
			TextView tvUrl=(TextView) v.findViewById(R.id.Tv_url);
			TextView tvLatlon=(TextView) v.findViewById(R.id.Tv_latlon);
			TextView tvBundle=(TextView) v.findViewById(R.id.Tv_bund);
			TextView tvTelef=(TextView) v.findViewById(R.id.Tv_telef);

			String sAdr = formatAddress(adr);
			if (sAdr !=null)
				tvNombre.setText(sAdr);
			// Distance runs from the launch coordinates to the result, times the settings'
			// distance factor, followed by the unit; if the computation throws, the row shows 0.
			double distm=0.0;
			try {
				distm=GeoUtils.distance(latitude, longitude, adr.getLatitude(),adr.getLongitude());
			}catch(Exception ex){}
			tvDist.setText(df.format(distm*app.settings.distanceFactor)+app.settings.distanceUnit);

			String sUrl=adr.getUrl();
			// Each optional field hides both its value and its label view (the ids ending in 0)
			// when absent, so a recycled row does not keep an earlier row's text visible.
			if (sUrl!=null) {
				tvUrl.setText(sUrl);
				((TextView) v.findViewById(R.id.Tv_url0)).setVisibility(View.VISIBLE);
				tvUrl.setVisibility(View.VISIBLE);
			} else {
				((TextView) v.findViewById(R.id.Tv_url0)).setVisibility(View.GONE);
				tvUrl.setVisibility(View.GONE);
			}

			String sPhone=adr.getPhone();
			if (sPhone!=null) {
				tvTelef.setText(sPhone);
				((TextView) v.findViewById(R.id.Tv_telef0)).setVisibility(View.VISIBLE);
				tvTelef.setVisibility(View.VISIBLE);
			} else {
				((TextView) v.findViewById(R.id.Tv_telef0)).setVisibility(View.GONE);
				tvTelef.setVisibility(View.GONE);
			}

			Bundle bundle=adr.getExtras();
			if (bundle!=null && bundle.size()>0){
				// Extras are listed one key per line as "key: value"; a key with a null value
				// makes toString throw and is skipped.
				StringBuilder sb=new StringBuilder();
				Iterator<String> i=bundle.keySet().iterator();
				while (i.hasNext()){
					try {
						String k=i.next();
						sb.append(k).append(": ").append(bundle.get(k).toString()).append('\n');
					} catch (Exception e) {}
				}
				tvBundle.setText(sb.toString());
				((TextView) v.findViewById(R.id.Tv_bund0)).setVisibility(View.VISIBLE);
				tvBundle.setVisibility(View.VISIBLE);
			} else {
				((TextView) v.findViewById(R.id.Tv_bund0)).setVisibility(View.GONE);
				tvBundle.setVisibility(View.GONE);
			}

			int prec;
			// Coordinate formats below 3 are used as the precision directly, so 1 gives 1; 3 and
			// above fall back to 2.
			if (app.settings.coordinateFormat<3) prec=app.settings.coordinateFormat;
			else prec=2;			
			try {
				String latf=GeoFormatter.formatLatitudePrecise(adr.getLatitude(),prec);
				String lonf=GeoFormatter.formatLongitudePrecise(adr.getLongitude(),prec);
				tvLatlon.setText(latf+" "+lonf);
			} catch (Exception e) {
			}

			return v;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,	long id) {
		super.onListItemClick(l, v, position, id);
		// A position outside the current list is ignored, so addressSel always comes from the
		// shown results.
		if (address!= null && address.size()>position){
			addressSel=address.get(position);
			// The managed dialog 0 is built once by onCreateDialog and reused; its listener reads
			// addressSel when clicked, so each pick acts on the latest row tapped.
			showDialog(0);
		}			
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		if (id==0){ 
			String [] items3 = { getString(R.string.crea_wpt), getString(R.string.showmap), getString(R.string.directto) };
			dialog = new ExportDialog().createDialog(
					this, 
					new android.content.DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							// Without both coordinates no option acts and the screen stays open.
							if(addressSel != null && addressSel.hasLatitude() && addressSel.hasLongitude()){
								Intent intent = new Intent();
								switch (which) {
								case 0:
									// Choice 0 saves a new MISRUTAS waypoint at the address, with
									// the formatted address as website and a one-line label, and
									// returns its database id under "wpt_id".
									Waypoint wpt = new Waypoint(null, 0, 0, addressSel.getLongitude(), addressSel.getLatitude(), 0, new Date(), 0, "", "");
									wpt.website=formatAddress(addressSel);
									wpt.label=wpt.website.replaceAll("\\n", " ");
									wpt.source=TrackDatabase.DbLocation.MISRUTAS;
									wpt.save();
									intent.putExtra("wpt_id", wpt.dbId);
									setResult(RESULT_CANCELED, intent);
									break;
								// Choices 1 and 2 return the same position and differ only in the
								// directto flag.
								case 1:
									intent.putExtra("lon", addressSel.getLongitude());
									intent.putExtra("lat", addressSel.getLatitude());
									intent.putExtra("directto", false);
									setResult(RESULT_CANCELED, intent);
									break;
								case 2: 
									intent.putExtra("lon", addressSel.getLongitude());
									intent.putExtra("lat", addressSel.getLatitude());
									intent.putExtra("directto", true);
									setResult(RESULT_CANCELED, intent);
									break;
								}					
								// Every choice finishes the screen after setting the result.
								finish();
							}
						}
					}, 
					items3);                             
		}
		return dialog;
	}

	private String formatAddress(Address address) {
		if (address == null){
			// A null address yields an empty string, so callers such as the waypoint label code
			// can use the result without a null check.
			return "";
		}

		StringBuilder sb = new StringBuilder();				  
		// Each address line ends with a newline, which the waypoint label turns into a space; with
		// no lines getMaxAddressLineIndex is -1 and the result is empty.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(address.getAddressLine(i)).append('\n');
		}

		return sb.toString();
	}  
	
	@Override
	protected void onResume() {
		super.onResume();
		// Same analytics setup as the route selector: a session resumed within 180000 ms
		// continues, and onPause ends it.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3*60*1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
}
