/*
 * Hosts the settings screen built from the preferences XML and wires up the entries that need more
 * than a stored value. The reset-cache entry opens dialog 3, where the user ticks map sources
 * whose cached zooms are deleted on a worker thread, or switches to dialog 4, which clears the
 * whole tile cache. The four directory entries open a directories-only file chooser with request 0
 * and record in pathType which entry asked, so that onActivityResult can write the chosen writable
 * path back to that entry; pathType is kept across recreation through the saved state. The two
 * Bluetooth entries open a device list with requests 1 and 2 and store the address the user picks.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.aswings.R;
import com.att.preference.colorpicker.ColorPickerPreference;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.List;

import unnamed.FileHelper;
import unnamed.Prefs;
import unnamed.ServiceManager;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;
import unnamed.TileCache;
import unnamed.ViewCleaner;

public class ActivityPreferencesXML extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Records which directory entry started the chooser: "mapas", "rutas", "fotos" or "dems". It
	 * is null until a directory entry is clicked and is saved under "tipo" across recreation.
	 */
	private String pathType;
	/**
	 * Holds the last progress dialog shown; the cache-deletion thread dismisses it when it
	 * finishes.
	 */
	private Dialog progressDialog;
	
	private PreferenceScreen resetCachePref;
	private EditTextPreference dirCalibrationPref, dirDemPref, dirRoutesPref, dirFotosPref;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 4 asks for confirmation and then clears the entire tile cache on a worker thread.
		if (id == 4) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.all_maps).setTitle(R.string.info).setIcon(
					android.R.drawable.ic_dialog_info).setPositiveButton(
							getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Aplicacion.instance.showToast(
											R.string.proceso_largo,
											Toast.LENGTH_LONG);
									// The deletion runs off the UI thread, and its outcome toasts
									// are posted back through the application's handler instead of
									// being shown from the worker.
									new Thread() {
										@Override
										public void run() {
											TileCache tc = TileCache
													.getInstance();
											try {
												tc.open();
												tc.clearAll();
												Aplicacion.instance.postOnHandler(new Runnable() {

													public void run() {
														Aplicacion.instance.showToast(
																R.string.success_delete,
																Toast.LENGTH_LONG);
													}	
												});
											} catch (Exception ex) {
												Aplicacion.instance.postOnHandler(new Runnable() {

													public void run() {
														Aplicacion.instance.showToast(
																R.string.unsuccess_delete,
																Toast.LENGTH_LONG);
													}	
												});
											} finally {
												// release runs on success and failure alike, pairing
												// with the open above.
												tc.release();
											}
										}
									}.start();
								}
							}).setNegativeButton(getString(R.string.no), null);
			dialog = builder.create();
		}

		else if (id == 3) {
			// custom clear cache
			final String[] names = Aplicacion.instance.mapSourceRegistry.getNames();
			// checked is indexed like names, so ticking item i marks names[i] for deletion; every
			// entry starts false.
			final boolean[] checked = new boolean[names.length];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clean_cache).setMultiChoiceItems(names,
					checked, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// The tick state is kept in this array, which the OK handler reads
							// later; the dialog itself is never queried.
							checked[which] = isChecked;
						}
					}).setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(getString(R.string.all),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// removeDialog discards the managed dialog, so the next
									// showDialog(3) builds it again through onCreateDialog with a
									// fresh, all-false checked array.
									ActivityPreferencesXML.this
											.removeDialog(3);
									ActivityPreferencesXML.this.showDialog(4);
								}
							})
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ActivityPreferencesXML.this
											.removeDialog(3);
									// The progress dialog ends up in progressDialog, so the worker
									// can dismiss it in its finally block.
									showProgressDialog(
											getString(R.string.deleting_cache),
											null, null);
									new Thread() {
										@Override
										public void run() {
											TileCache tc = TileCache
													.getInstance();
											boolean failed = false;
											try {
												tc.open();
												// An exception for one source is noted and the loop
												// goes on with the remaining ticked sources; a
												// failure message is shown at the end.
												for (int i = 0; i < checked.length; i++) {
													if (checked[i])
														try {
															// The registry lookup is by display name, so it
															// depends on names[i] matching a registered source;
															// deleteZoom receives that source's imageFormat.
															tc.deleteZoom(Aplicacion.instance.mapSourceRegistry
																	.findSource(names[i]).imageFormat);
														} catch (Exception ex) {
															failed = true;
														}
												}

											} catch (Exception ex) {
												failed = true;
											} finally {
												if (tc != null)
													tc.release();
												if (failed) {
													Aplicacion.instance.postOnHandler(new Runnable() {

														public void run() {
															Aplicacion.instance.showToast(
																	R.string.unsuccess_delete,
																	Toast.LENGTH_LONG);
														}
													});
												}
												if (progressDialog != null) {
													try {
														progressDialog
																.dismiss();
													} catch (Exception e) {
														// La referencia
														// puede haber
														// caducado y ya
														// se haya cerrado
														// la actividad asi
														// que ignoramos
													}
												}
											}
										}
									}.start();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ActivityPreferencesXML.this
											.removeDialog(3);
								}
							});
			dialog = builder.create();
		}
		return dialog;
	}

	protected void showProgressDialog(String msg, String tittle,
			DialogInterface.OnCancelListener cancelable) {
		// The anonymous subclass returns false from onSearchRequested, so the search key cannot
		// open search over the progress dialog.
		ProgressDialog pd = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};

		pd.setMessage(msg);
		pd.setIndeterminate(true);
		// With no cancel listener the dialog cannot be cancelled by the user and stays up until
		// code dismisses it.
		if (cancelable == null)
			pd.setCancelable(false);
		else
			pd.setCancelable(true);
		pd.setOnCancelListener(cancelable);
		progressDialog = pd;
		pd.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		final Aplicacion app = Aplicacion.instance;
		app.applyLocale();
		addPreferencesFromResource(R.xml.preferences);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Restores which directory entry launched the chooser, in case the activity was recreated
		// while the chooser was open.
		if (savedInstanceState != null)
			pathType = savedInstanceState.getString("tipo");

		// borrar cache
		resetCachePref = (PreferenceScreen) getPreferenceScreen()
				.findPreference("reset_cache");
		resetCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(3);
				return true;
			}
		});

		// color track actual
		ColorPickerPreference colorTrk = (ColorPickerPreference) findPreference("color_trk_act_");
		// Each colour preference shows its value as an ARGB string in its summary: the new value
		// is turned into text, parsed as an int and formatted by convertToARGB. Returning true
		// lets the new value be stored.
		colorTrk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object objValue) {
				int color = Integer.valueOf(String.valueOf(objValue));
				String namedColor = ColorPickerPreference.convertToARGB(color);
				preference.setSummary(namedColor);
				return true;
			}
		});

		// color track recorded
		colorTrk = (ColorPickerPreference) findPreference("color_trk_old_2");
		colorTrk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object objValue) {
				int color = Integer.valueOf(String.valueOf(objValue));
				String namedColor = ColorPickerPreference.convertToARGB(color);
				preference.setSummary(namedColor);
				return true;
			}
		});

		// color track actual
		colorTrk = (ColorPickerPreference) findPreference("color_trk_act_invert");
		colorTrk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object objValue) {
				int color = Integer.valueOf(String.valueOf(objValue));
				String namedColor = ColorPickerPreference.convertToARGB(color);
				preference.setSummary(namedColor);
				return true;
			}
		});

		// color track recorded
		colorTrk = (ColorPickerPreference) findPreference("color_trk_old_invert");
		colorTrk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object objValue) {
				int color = Integer.valueOf(String.valueOf(objValue));
				String namedColor = ColorPickerPreference.convertToARGB(color);
				preference.setSummary(namedColor);
				return true;
			}
		});

		dirCalibrationPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("dir_calibration");
		dirDemPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("dir_dem");
		dirRoutesPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("dir_routes");
		dirFotosPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("dir_fotos");
		// One listener serves all four directory entries. Comparing references with the fields
		// decides pathType and the chooser's start folder, which comes from the entry's current
		// text.
		Preference.OnPreferenceClickListener opcl = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent(ActivityPreferencesXML.this, FileChooserActivity.class);
				intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
				try {
					if (preference == dirCalibrationPref) {
						pathType = "mapas";
						String dir = dirCalibrationPref.getText();
						intent.putExtra("rootpath", (Parcelable) new LocalFile(dir));
					}
					else if (preference == dirRoutesPref) {
						pathType = "rutas";
						String dir = dirRoutesPref.getText();
						intent.putExtra("rootpath", (Parcelable) new LocalFile(dir));
					}
					else if (preference == dirFotosPref) {
						pathType = "fotos";
						String dir = dirFotosPref.getText();
						intent.putExtra("rootpath", (Parcelable) new LocalFile(dir));
					}
					else if (preference == dirDemPref) {
						pathType = "dems";
						String dir = dirDemPref.getText();
						intent.putExtra("rootpath", (Parcelable) new LocalFile(dir));
					}
				} catch (Exception e) {
					// If building the start folder from the entry's text throws, the chooser opens
					// at the application's storage path instead.
					intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.storagePath));
				}
				// Request code 0 sends the chosen folder to the first case of onActivityResult.
				startActivityForResult(intent, 0);
				try { 
					// cerrar el dialogo de edicion de la preferencia
					((EditTextPreference)preference).getDialog().dismiss();
				} catch (Exception e) {}
				return true;
			}
		};

		dirCalibrationPref.setOnPreferenceClickListener(opcl);
		dirDemPref.setOnPreferenceClickListener(opcl);
		dirRoutesPref.setOnPreferenceClickListener(opcl);
		dirFotosPref.setOnPreferenceClickListener(opcl);

		// Bluetooth devices (heart-rate belt: request 1, external GPS: request 2) are picked in
		// DeviceListActivity; the summary shows the stored address.
		Preference.OnPreferenceClickListener btcl = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(ActivityPreferencesXML.this, DeviceListActivity.class),
						"heartMonitor_address".equals(preference.getKey()) ? 1 : 2);
				return true;
			}
		};
		for (String key : new String[] {"heartMonitor_address", "gps_bt_address"}) {
			findPreference(key).setOnPreferenceClickListener(btcl);
			// Each summary starts as the stored address, or is empty when no device has been
			// chosen yet.
			findPreference(key).setSummary(Prefs.getPreferences().getString(key, ""));
		}
		
		EditTextPreference autoDistPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("app_autodist");
		// The dialog title adds the current distance unit in brackets after the distance label, so
		// the user sees which unit the number is read in.
		autoDistPref.setDialogTitle(getString(R.string.dist) + " ("
				+ app.settings.distanceUnit + ")");
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// acceso a categorías
		int to = getIntent().getIntExtra("to", -1);
		if (to > -1) {
			switch (to) {
			case 0:
				setPreferenceScreen((PreferenceScreen) findPreference("pref_mapas"));
				break;
			case 1:
				setPreferenceScreen((PreferenceScreen) findPreference("pref_wpts"));
				break;
			case 2:
				setPreferenceScreen((PreferenceScreen) findPreference("pref_tracks"));
				break;
			}
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean retorno;
        switch (item.getItemId()) {
        case android.R.id.home: // click en icono
			finish();
			return true;
        default:
        	retorno = super.onOptionsItemSelected(item);
        }
		return retorno;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tipo", pathType);

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	// result dir chooser
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String target = null;
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// Only the first file of the results is used, because the loop breaks after one
				// pass; an empty list leaves target null.
				List<File> list = (List<File>)data.getSerializableExtra("results");
				for (File f : list) {
					target = f.getAbsolutePath();
					break;
				}
			}
			// A trailing separator is added before the writability test and before storing, e.g.
			// /sdcard/maps becomes /sdcard/maps/. Without pathType (no entry recorded) the result
			// is dropped.
			if (target != null && pathType != null) {
				target += File.separator;
				// A folder that is not writable leaves the entry unchanged and shows two toasts,
				// the second naming the package.
				if (FileHelper.testWritable(target)) {
					if (pathType.equals("mapas"))
						dirCalibrationPref.setText(target);
					else if (pathType.equals("rutas"))
						dirRoutesPref.setText(target);
					else if (pathType.equals("dems"))
						dirDemPref.setText(target);
					else if (pathType.equals("fotos")) 
						dirFotosPref.setText(target);
				} else {
					Aplicacion.instance.showToast(R.string.err_no_writable,Toast.LENGTH_LONG);
					Aplicacion.instance.showToast(
							getString(R.string.err_no_writable2, Aplicacion.instance.getPackageName()),
							Toast.LENGTH_LONG);
				}
			}
			break;
		case 1:
		case 2:
			if (resultCode == RESULT_OK) {
				// 1 is the heart-rate belt and 2 the external GPS, matching the codes btcl chose
				// when it started the device list.
				String key = requestCode == 1 ? "heartMonitor_address" : "gps_bt_address";
				String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				Prefs.getEditor().putString(key, address).commit();
				findPreference(key).setSummary(address);
				Prefs.refresh();
				// the belt is connected and its logger started as soon as it is chosen
				if (requestCode == 1)
					Aplicacion.instance.getSyncManager().startService(ServiceManager.ServiceType.HEARTLOGGER);
			}
			break;
		}

	}

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//flurry
		com.flurry.android.FlurryAgent.setReportLocation(false);
		// Sessions resumed within 180000 ms of the last end continue the same analytics session.
		com.flurry.android.FlurryAgent.setContinueSessionMillis(180000);
		com.flurry.android.FlurryAgent.setCaptureUncaughtExceptions(false);
		com.flurry.android.FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	
	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}	
	
}
