/*
 * Lets the user create a waypoint or edit a stored one, attach media files to it, and save it.
 * onCreate builds the Waypoint from intent extras, or loads it by poi_id, then fills the form and
 * wires the media buttons. onActivityResult turns each returned Uri into a file path and adds a
 * MediaAttachment to both waypoint.attachments and the row list built by addExtensionView.
 * lookupAddress reverse-geocodes on a worker thread and offers the results in dialog 989898.
 * applyAction copies the form back into the waypoint, stores it and returns its id.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ExportDialog;
import unnamed.ConfirmDialog;
import unnamed.TrackDatabase;
import unnamed.IconHelper;
import unnamed.ViewCleaner;
import unnamed.WptTypesView;
import unnamed.Waypoint;
import unnamed.MediaAttachment;
import unnamed.PhotoFileHelper;
import unnamed.ScreenOrientation;

public class ActivityWptCreation extends SherlockFragmentActivity {

	/**
	 * The waypoint being edited; onCreate finishes the activity when it cannot be built or loaded,
	 * so later code relies on it being set.
	 */
	public Waypoint waypoint;
	/**
	 * Output Uri handed to the camera for request 6; it is cleared whenever the launch falls back
	 * to the picker and after each result, so onActivityResult can tell which source to read.
	 */
	private Uri photoUri;
	private ImageView typeIcon;
	private EditText addressText;
	private EditText nameText;
	private EditText descText;
	private LinearLayout extensionsLayout;

	/**
	 * Last dialog passed to onPrepareDialog, kept so onPause can dismiss it.
	 */
	private Dialog currentDialog;
	private ProgressDialog progressDialog;
	/**
	 * Attachment picked by a long click, consumed and cleared by the delete confirmation of dialog
	 * 99.
	 */
	private MediaAttachment selectedAttachment;
	private Thread geocodeThread;
	/**
	 * Written by the geocoding worker and read on the UI thread by dialog 989898.
	 */
	private List<Address> foundAddresses;

	private Aplicacion app;

	@Override
	protected void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);

		app = Aplicacion.instance;

		// While the application is still in the INICIANDO state, the activity closes at once
		// without building any UI.
		if (app.getState() == Aplicacion.AppState.INICIANDO) {
			finish();
			return;
		}

		app.applyLocale();

		setContentView(R.layout.aw_wpt_creation);

		IconHelper.setCurrentIcon((ImageView) findViewById(R.id.im_logo_club));

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		TextView tvTitl = (TextView) findViewById(R.id.Tv_visor);

		// A missing poi_id gives -1, which selects creation; any other value loads that POI for
		// editing.
		final long poiId = getIntent().getLongExtra("poi_id", -1);

		if (poiId == -1) {
			// Creating a new Waypoint
			final double lat = getIntent().getDoubleExtra("lat", 0);
			final double lon = getIntent().getDoubleExtra("lon", 0);
			final float alt = getIntent().getFloatExtra("alt", 0);
			final String tmpname = getIntent().getStringExtra("name");
			final String name = (tmpname == null) ? "" : tmpname;
			final String tmpdesc = getIntent().getStringExtra("desc");
			final String desc = (tmpdesc == null) ? "" : tmpdesc;

			waypoint = new Waypoint(null, 0, 0, lon, lat, alt, new Date(), 0, name,
					desc);
			waypoint.source = TrackDatabase.DbLocation.MISRUTAS;
			// The new waypoint belongs to the MISRUTAS database and is linked to track_id, or -1
			// when no track was given.
			waypoint.parentId = getIntent().getLongExtra("track_id", -1);

			tvTitl.setText(R.string.aw_anadir_sitio);
		} else {
			// Editing an existing Waypoint
			tvTitl.setText(R.string.aw_editar_sitio);
			waypoint = TrackDatabase.getInstance(TrackDatabase.DbLocation.MISRUTAS).getPoi(poiId,
					false);
		}

		// Reached when getPoi finds nothing for the id, so the screen closes instead of editing a
		// null object.
		if (waypoint == null) {
			finish();
			return;
		}

		addressText = (EditText) findViewById(R.id.Et_direccion);

		((Button) findViewById(R.id.Bt_search_coord))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lookupAddress();
					}
				});

		nameText = (EditText) findViewById(R.id.Et_name);
		descText = (EditText) findViewById(R.id.Et_descr);

		typeIcon = (ImageView) findViewById(R.id.Sp_TipoWpt);
		typeIcon.setImageBitmap(waypoint.type.getIcon());
		typeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the type picker built under id 9898 in onCreateDialog.
				showDialog(9898);
			}
		});

		if ((waypoint.label != null) && (waypoint.label.length() > 0)) {
			nameText.setText(waypoint.label);
		}

		if ((waypoint.note != null) && (waypoint.note.length() > 0)) {
			descText.setText(waypoint.note);
		}

		// The address box shows the website field, because applyAction writes any text that is not
		// a coordinate pair back there.
		if (waypoint.website != null) {
			addressText.setText(waypoint.website);
		}

		Button btFoto = (Button) findViewById(R.id.Bt_foto);
		Button btVideo = (Button) findViewById(R.id.Bt_video);
		Button btAudio = (Button) findViewById(R.id.Bt_audio);
		Button btCamara = (Button) findViewById(R.id.Bt_camara);

		btFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent chooseImgIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooseImgIntent.setType("image/*");
				chooseImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				// Request codes: 999 is an image, 9999 a video, 99 audio and 6 the camera;
				// onActivityResult branches on these values.
				startActivityForResult(chooseImgIntent, 999);
			}
		});

		btVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent chooseImgIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooseImgIntent.setType("video/*");
				chooseImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(chooseImgIntent, 9999);
			}
		});

		btAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent chooseAudIntent = new Intent(
						MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				// If no app handles the record action, startActivityForResult throws, and the
				// fallback picks an existing audio file under the same code 99.
				try {
					startActivityForResult(chooseAudIntent, 99);
				} catch (Exception e) {
					Intent chooseImgIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					chooseImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					chooseImgIntent.setType("audio/*");
					startActivityForResult(chooseImgIntent, 99);
				}
			}
		});

		btCamara.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoUri = PhotoFileHelper.newPhotoUri(ActivityWptCreation.this);
				// With no photo Uri, the gallery picker is used under code 6, and onActivityResult
				// then reads the image from the returned data instead of photoUri.
				if (photoUri == null) {
					Intent chooseImgIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					chooseImgIntent.setType("image/*");
					chooseImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(chooseImgIntent, 6);
					return;
				}
				Intent captIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				captIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				captIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				try {
					startActivityForResult(captIntent, 6);
				} catch (Exception e) {
					// Cleared so the result handler does not look for a file at a Uri the camera
					// never received.
					photoUri = null;
					Intent chooseImgIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					chooseImgIntent.setType("image/*");
					chooseImgIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(chooseImgIntent, 6);
				}
			}
		});

		extensionsLayout = (LinearLayout) findViewById(R.id.Lv_extensions);

		// When editing, attachments already stored with the waypoint are listed the same way as
		// new ones.
		for (MediaAttachment ax : waypoint.attachments)
			addExtensionView(ax);

		ScreenOrientation.applyScreenOrientation(this);
	}

	private void lookupAddress() {
		// Reverse-geocodes the waypoint's current coordinates, asking for at most 5 addresses.
		final Geocoder mg = new Geocoder(app);
		final double lat = waypoint.latitude;
		final double lon = waypoint.longitude;

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling interrupts the worker, which checks the flag only after
				// getFromLocation returns and then exits without dismissing anything or showing
				// results.
				if (geocodeThread != null) geocodeThread.interrupt();
				progressDialog = null;
			}
		};
		showProgress(getString(R.string.proceso_largo), cancelListener);

		geocodeThread = new Thread() {
			@Override
			public void run() {
				try {
					// On failure, the error runnable nulls the list on the UI thread; it is posted
					// before the result check, so that check sees null and shows no dialog.
					foundAddresses = mg.getFromLocation(lat, lon, 5);
					if (isInterrupted()) return;
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							foundAddresses = null;
							Aplicacion.instance.showToast(R.string.error_geocoding,
									Toast.LENGTH_LONG);
						}
					});
				}

				// dismissProgress posts its own work to the UI thread, so it is safe to call from
				// the worker.
				dismissProgress();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a non-empty result opens the address list.
						if ((foundAddresses != null) && (foundAddresses.size() > 0))
							showDialog(989898);
					}
				});
			}
		};

		geocodeThread.start();
	}

	/**
	 * Posts to the UI thread; a failing dismiss is only logged, and the field is cleared in every
	 * case so a later call is a no-op.
	 */
	private void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if ((progressDialog != null) && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}

				progressDialog = null;
			}
		});
	}

	private void showProgress(String s,
			DialogInterface.OnCancelListener onclicklistener) {
		// Returning false from onSearchRequested keeps the search key from starting a search while
		// the progress is shown.
		ProgressDialog progressdialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressdialog.setMessage(s);
		progressdialog.setIndeterminate(true);
		progressdialog.setCancelable(true);
		progressdialog.setOnCancelListener(onclicklistener);
		// Stored before show so the cancel listener and dismissProgress can reach it.
		progressDialog = progressdialog;
		progressdialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker results with no data, such as an empty return, add nothing; request 6 is handled
		// separately because the camera may return no data.
		if ((data != null)
				&& ((requestCode == 99) || (requestCode == 999) || (requestCode == 9999))) {

			String path = null;
			Cursor cursor = null;
			Uri selectedImgUri = data.getData();
			String scheme = selectedImgUri.getScheme();

			// A content Uri is resolved through the DATA column of the matching MediaStore table,
			// and a file Uri gives its path directly; any other scheme leaves path null and
			// nothing is added.
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				// content Uri: look up the file path
				try {
					cursor = null;
					switch (requestCode) {
					case 999:
						cursor = getContentResolver().query(data.getData(),
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						break;
					case 9999:
						cursor = getContentResolver().query(data.getData(),
								new String[] { MediaStore.Video.Media.DATA },
								null, null, null);
						break;
					case 99:
						cursor = getContentResolver()
								.query(data.getData(),
										new String[] { MediaStore.Audio.Media.DATA },
										null, null, null);
						break;
					}

					// Only the first row is used; an empty or failed query leaves path null.
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						path = cursor.getString(0);
					}
				} catch (Exception e) {
					path = null;
				} finally {
					if (cursor != null) cursor.close();
				}
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				// file Uri: the path is used directly
				path = selectedImgUri.getPath();
			}

			String fname;
			MediaAttachment.MediaType type = null;
			int mode = 0;
			try {
				fname = path;
				// The attachment is added only when the resolved path names an existing file, so a
				// Uri for a deleted file changes nothing.
				boolean exist = (fname != null) && (new File(path)).exists();
				if (!exist) return;

				switch (requestCode) {
				case 99:
					type = MediaAttachment.MediaType.AUDIO;
					mode = 0;
					break;
				case 999:
					type = MediaAttachment.MediaType.IMAGEN;
					// Picked images get mode 2, while audio, video and camera photos get 0.
					mode = 2;
					break;
				case 9999:
					type = MediaAttachment.MediaType.VIDEO;
					mode = 0;
					break;
				}

				MediaAttachment ax = new MediaAttachment(type, fname, mode);
				waypoint.attachments.add(ax);
				addExtensionView(ax);
			} catch (Exception e) {
			}

		} else if (requestCode == 6) {
			File bfile = null;
			// photoUri is set only when the camera was launched with an output Uri, so the photo
			// is read from that file; otherwise the picker's Uri is resolved through MediaStore.
			if (photoUri != null) {
				// Option 1: photoUri contains the photo uri
				bfile = new File(photoUri.getPath());
			} else if ((data != null) || (photoUri != null)) {
				// Option 2: data contains the image uri
				Uri uri = (photoUri != null) ? photoUri : data.getData();
				if (uri != null) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						String fname = cursor.getString(0);
						bfile = new File(fname);
					}
					if (cursor != null) cursor.close();
				}
			}

			boolean fileExists = (bfile != null) && bfile.exists();
			// A missing or zero-length file adds nothing.
			if (fileExists && (bfile.length() > 0)) {
				String fname = bfile.getAbsolutePath();
				MediaAttachment ax = new MediaAttachment(
						MediaAttachment.MediaType.IMAGEN, fname, 0);
				waypoint.attachments.add(ax);
				addExtensionView(ax);
			}

			// Reset so the next camera request starts without a stale Uri.
			photoUri = null;
		}
	}

	/**
	 * Builds one row per attachment and stores the attachment as the row's tag: a click opens it,
	 * and a long click marks it for deletion through dialog 99.
	 */
	private void addExtensionView(MediaAttachment ax) {
		View lineaExt = getLayoutInflater().inflate(R.layout.lista_wpt_ext,
				null);
		TextView url = (TextView) lineaExt.findViewById(R.id.Tv_url);
		ImageView ic = (ImageView) lineaExt.findViewById(R.id.Iv_icon);

		url.setText(ax.getPath());

		switch (ax.type) {
		case AUDIO:
			ic.setBackgroundResource(R.drawable.aw_boton_audio);
			break;
		case IMAGEN:
			ic.setBackgroundResource(R.drawable.aw_boton_foto);
			break;
		case VIDEO:
			ic.setBackgroundResource(R.drawable.aw_boton_video);
			break;
		}

		// The delete handler finds this row by comparing tags by reference, so the tag must be the
		// same object as the list entry.
		lineaExt.setTag(ax);

		extensionsLayout.addView(lineaExt);

		lineaExt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaAttachment ex = (MediaAttachment) v.getTag();
				if (ex != null) ex.open(ActivityWptCreation.this,
						TrackDatabase.DbLocation.MISRUTAS);
			}
		});

		lineaExt.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				selectedAttachment = (MediaAttachment) v.getTag();
				showDialog(99);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		// si hay dialogo abierto se cierra
		if ((currentDialog != null) && currentDialog.isShowing()) {
			try {
				currentDialog.dismiss();
				currentDialog = null;
			} catch (Exception e) {
			}
		}
		super.onPause();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		currentDialog = dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Ids 99 and 989898 show their dialogs themselves and return null. Only 9898 returns a
		// Dialog for the framework to manage.
		if (id == 99) {
			ConfirmDialog cd = ConfirmDialog.newInstance(
					getString(R.string.confirma_borrado), true);
			cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					if (selectedAttachment != null) {
						waypoint.attachments.remove(selectedAttachment);
						// The removal is written through waypoint.insert() at once, while
						// attachments that are added are only written by applyAction.
						waypoint.insert();

						for (int k = 0; k < extensionsLayout.getChildCount(); k++)
							if (extensionsLayout.getChildAt(k).getTag() == selectedAttachment) extensionsLayout.removeViewAt(k);

						selectedAttachment = null;
					}
				}
			});

			cd.showDialog(getSupportFragmentManager().beginTransaction(), "", true);

		} else if (id == 989898) {
			if (isFinishing()) return null;
			// A null list is treated as empty, giving a list with no entries.
			List<Address> addresses = (foundAddresses == null) ? new ArrayList<Address>(0)
					: foundAddresses;

			final String[] names = new String[addresses.size()];
			for (int k = 0; k < names.length; k++)
				names[k] = formatAddress(addresses.get(k));

			ExportDialog ed = new ExportDialog();
			ed.createDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen address replaces the box text; applyAction later keeps it in
					// website unless it parses as two numbers.
					addressText.setText(names[which]);
				}
			}, names).show();

		} else if (id == 9898) {
			dialog = new Dialog(this, R.style.MyThemeDialogCustom);
			final Dialog dialogRef = dialog;
			WptTypesView wptTypesView = new WptTypesView(this,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tapped cell's tag is the chosen type; a cell with no tag only
							// closes the dialog.
							Waypoint.TypeRegistry.WptType sel = (Waypoint.TypeRegistry.WptType) v.getTag();
							if (sel != null) {
								waypoint.type = sel;
								typeIcon.setImageBitmap(waypoint.type.getIcon());
							}
							try {
								dialogRef.dismiss();
							} catch (Exception ignore) {}
						}},
					new boolean[]{true, false, false, false});
			View wptTypesViewView = wptTypesView.buildView();
			dialog.setContentView(wptTypesViewView);
		}

		return dialog;
	}

	private String formatAddress(Address address) {
		String value;
		if (address == null) {
			value = "";
		} else {
			StringBuilder addrStr = new StringBuilder();
			int maxLine = address.getMaxAddressLineIndex();
			for (int i = 0; i <= maxLine; i++)
				addrStr.append(address.getAddressLine(i)).append('\n');
			value = addrStr.toString();
		}
		return value;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu bt;
		// Item id 0 is OK and id 1 is cancel, matching the switch in onOptionsItemSelected.
		bt = menu.addSubMenu(0, 0, 0, "");
		MenuItem ok = bt.getItem();
		ok.setIcon(R.drawable.aw_boton_ok_mini);
		ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		bt = menu.addSubMenu(1, 1, 0, "");
		MenuItem cancel = bt.getItem();
		cancel.setIcon(R.drawable.aw_boton_ko_mini);
		cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: applyAction("ok"); break;
		case 1: applyAction("cancel"); break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void applyAction(String action) {
		// With no waypoint, either action just closes the screen.
		if (waypoint == null) finish();
		else if (action.equals("ok")) {
			waypoint.label = nameText.getText().toString();
			if (waypoint.label == null) waypoint.label = "";
			waypoint.note = descText.getText().toString();

			String coords = addressText.getText().toString();

			if (coords.length() > 0) {
				// Splits on a comma or semicolon. For example, "40.4; -3.7" gives two parts and
				// moves the waypoint to lat 40.4, lon -3.7, while "Main St 5" gives one part and
				// is stored as website.
				String[] part = coords.trim().split("[,;]");

				if (part.length == 2) {
					// -1000 lies outside valid latitude and longitude, so it marks a part that
					// failed to parse; the text is then kept as website.
					double lat = -1000, lon = -1000;
					try {
						lat = Double.parseDouble(part[0].trim());
						lon = Double.parseDouble(part[1].trim());
					} catch (Exception ignore) {}

					// coord no parseabled
					if ((lat == -1000) || (lon == -1000))
						waypoint.website = coords;
					else {
						waypoint.longitude = lon;
						waypoint.latitude = lat;
					}
				} else waypoint.website = coords;
			}

			// A dbId above -1 goes through insert(); any other value goes through save().
			if (waypoint.dbId > -1) waypoint.insert();
			else waypoint.save();
			
			// Returns result code 0 with the stored id in the wpt_id extra of the original intent.
			setResult(0, getIntent().putExtra("wpt_id", waypoint.dbId));
			
			finish();
		} else if (action.equals("cancel"))
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.setReportLocation(false);
		// Sessions resumed within 180000 ms, that is 3 minutes, continue the same analytics
		// session.
		FlurryAgent.setContinueSessionMillis(180000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The back key is consumed and does nothing, so the OK and cancel menu items are the only
		// way to leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, msg);
	}
}
