/*
 * Lets the user edit two user lists, the shared users and the wanted users, and sends both to a
 * tracking server before anything is kept. onCreate loads both lists from TrackingService, and the
 * two UserAdapter instances render those same list objects, so the add, delete and contact-picker
 * paths only change the lists and call notifyDataSetChanged. Any edit sets dirty. OK or Back then
 * either closes at once or starts a shareTrack request. ResponseHandler receives the server reply
 * as a Message and, on success, saves the lists and finishes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiCheckBoxFont;
import com.obdera.oruxmaps.servicios.TrackingService;
import com.reptilemobile.MultipleContactsPicker.ContactData;
import com.reptilemobile.MultipleContactsPicker.ContactPickerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.ConfirmDialog;
import unnamed.ContactLookup;
import unnamed.CustomDialogFragment;
import unnamed.IconHelper;
import unnamed.MapMarker;
import unnamed.ScreenOrientation;
import unnamed.TrackApiClient;
import unnamed.UserProfileParser;
import unnamed.ViewCleaner;

/**
 * Screen for editing two multitrack user lists, the shared users and the wanted users. Edits stay
 * in memory until the server accepts an update. Only then are both lists saved through
 * TrackingService and the public flags copied from the checkboxes. Every cancel path leaves the
 * activity with RESULT_CANCELED and clears multitrackPublic and multitrackPublicRequest.
 */
public class ActivityMultitrack extends SherlockFragmentActivity {

	/**
	 * Bound to the sharedUsers list object in its constructor, so it only shows changes made to
	 * that same list instance.
	 */
	private UserAdapter sharedAdapter;

	private UserAdapter wantedAdapter;

	private Aplicacion app;

	/**
	 * Account values copied from app.multitrackSettings by loadUserFromSettings and passed
	 * unchanged to shareTrack with both lists.
	 */
	private String userId;
	private String userToken;
	private String userNick; 

	enum State {
		NONE, BORRANDO, ACTUALIZANDO
	}

	/**
	 * Set by any add, delete or visibility toggle. It decides whether OK and Back finish at once
	 * or first send the lists to the server.
	 */
	private boolean dirty;

	/**
	 * Taken once when the activity is constructed and sent with every shareTrack request.
	 */
	private String language = Locale.getDefault().getLanguage();

	/**
	 * Receives the server replies. It is passed to TrackApiClient in onCreate, so replies are
	 * handled on the thread that owns this handler.
	 */
	private Handler handler = new ResponseHandler(this);

	private UserProfileParser responseParser;
	private TrackApiClient trackingSender;

	private CustomDialogFragment addDialog; 

	/**
	 * Shared by every row checkbox. The row's MapMarker is stored as the tag in getView, so a
	 * toggle changes that marker in place and marks the screen dirty.
	 */
	private OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			dirty = true;
			((MapMarker) buttonView.getTag()).visible = isChecked;
		}
	};

	/**
	 * Set by clickListener before dialog 99 opens and read when the delete is confirmed. It is
	 * also set by taps on the row icon, which open no dialog.
	 */
	private MapMarker selectedUser;

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedUser = (MapMarker) v.getTag();
			if (v.getId() == R.id.Im_delete) {
				showDialog(99);
			} 
		}
	};
	/**
	 * ACTUALIZANDO is set just before each shareTrack call. ResponseHandler only saves the lists
	 * while this value is ACTUALIZANDO, and resets it to NONE after a server error.
	 */
	private State state;
	private ProgressDialog progressDialog; 
	private TextView headerText;

	private ArrayList<MapMarker> sharedUsers;

	private ArrayList<MapMarker> wantedUsers;

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy, while the content view is still attached and can be found.
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(Aplicacion.themeResId);

		super.onCreate(savedInstanceState);

		app = Aplicacion.instance;

		// Bails out before any layout is inflated while the application is still starting, using
		// the same cancel result and cleared flags as the other cancel paths.
		if (app.getState() == Aplicacion.AppState.INICIANDO) {
			this.setResult(Activity.RESULT_CANCELED);
			Aplicacion.instance.settings.multitrackPublic = false;
			Aplicacion.instance.settings.multitrackPublicRequest = false;
			finish();
			return;
		}

		app.applyLocale();

		setTitle(R.string.multitrack_settings);
		setContentView(R.layout.main_multitrack);
		IconHelper.setCurrentIcon((ImageView)findViewById(R.id.im_logo_club ));

		// Must run before the header text is chosen below, because that choice reads userId and
		// userNick.
		loadUserFromSettings();
		
		ScreenOrientation.applyScreenOrientation(this);

		// The lists must exist before the adapters are built, because each UserAdapter keeps a
		// reference to the list at construction time and would otherwise hold null.
		this.wantedUsers = TrackingService.loadUsers(true);
		this.sharedUsers = TrackingService.loadUsers(false);	

		wantedAdapter = new UserAdapter(this, ListType.DESEADOS);
		sharedAdapter = new UserAdapter(this, ListType.COMPARTIDOS);

		ListView group = (ListView) findViewById(R.id.Lv_compartidos);
		group.setAdapter(sharedAdapter);

		group = (ListView) findViewById(R.id.Lv_deseados);
		group.setAdapter(wantedAdapter);

		headerText = (TextView) findViewById(R.id.texto_cabecera);
		headerText.setTextColor(getResources().getColor(R.color.aw_color_misrutas));
		TextView tv = (TextView) findViewById(R.id.Tv_visor);
		tv.setText(R.string.aw_ruta_grupo);

		MiCheckBoxFont cb = (MiCheckBoxFont) findViewById(R.id.cb_public);
		// Both boxes start from the stored flags, set before the listener below is attached.
		cb.setChecked(Aplicacion.instance.settings.multitrackPublic);
		((MiCheckBoxFont) findViewById(R.id.cb_request_public)).setChecked(Aplicacion.instance.settings.multitrackPublicRequest);
		// Checking or unchecking the public box sets the request box to the same value. The
		// request box is not linked back to the public box.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MiCheckBoxFont cb2 = (MiCheckBoxFont) findViewById(R.id.cb_request_public);
				cb2.setChecked(isChecked);
			}
		});

		// Only a null id counts as no user here. updateHeader runs at the end of onCreate,
		// overwrites this text, and also treats an empty id as no user.
		if (userId != null) {
			headerText.setText(userNick);
		} else {
			headerText.setText(getString(R.string.aw_user_no));
		}

		ImageView button = (ImageView) findViewById(R.id.Iv_add_compartido);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 202 opens the add dialog from the shared list and 203 opens it from the wanted
				// list. Each add path puts the user into both lists.
				showDialog(202);
			}
		});
		button = (ImageView) findViewById(R.id.Iv_add_deseado);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(203);
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		
		trackingSender = new TrackApiClient(handler);

		
		
		// If the parser cannot be built, replies could not be read, so the screen is cancelled the
		// same way as the startup check above. In that case state is never set.
		try {
			responseParser = new UserProfileParser();
		} catch (Exception e) {
			this.setResult(Activity.RESULT_CANCELED);
			Aplicacion.instance.settings.multitrackPublic = false;
			Aplicacion.instance.settings.multitrackPublicRequest = false;
			finish();
			return;
		}
		
		state = State.NONE;

		updateHeader();
	}

	private void updateHeader() {
		TextView header = (TextView) findViewById(R.id.texto_cabecera);

		if (userId == null || userId.length() == 0) {
			header.setText(R.string.aw_user_no);
		} else {
			header.setText(userNick);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 3 (OK icon) and item 2 (cancel icon) are matched by these ids in
		// onOptionsItemSelected. Both are always shown in the action bar.
		com.actionbarsherlock.view.MenuItem item = menu.addSubMenu(Menu.NONE, 3, Menu.NONE, "").getItem();
		item.setIcon(R.drawable.aw_boton_ok_mini);
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		item = menu.addSubMenu(Menu.NONE, 2, Menu.NONE, "").getItem();
		item.setIcon(R.drawable.aw_boton_ko_mini);
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean resp = false;
		switch (item.getItemId()) {
		// OK with no edits copies both checkbox values into settings and returns RESULT_OK. With
		// edits, the flags are only copied by ResponseHandler after the server accepts the update.
		case 3:
		case android.R.id.home:
			if (!dirty) {
				Aplicacion.instance.settings.multitrackPublic = ((MiCheckBoxFont) findViewById(R.id.cb_public)).isChecked();
				Aplicacion.instance.settings.multitrackPublicRequest = ((MiCheckBoxFont) findViewById(R.id.cb_request_public)).isChecked();
				setResult(Activity.RESULT_OK);
				finish();
			} else {				
				showProgressDialog();
				state = State.ACTUALIZANDO;
				trackingSender.shareTrack(userId, userToken, sharedUsers, wantedUsers, language);
			}
			resp = true;
			break;
		// Cancelling drops all in-memory edits. Nothing is saved through TrackingService, and both
		// public flags are cleared.
		case 2:
			setResult(Activity.RESULT_CANCELED);
			Aplicacion.instance.settings.multitrackPublic = false;
			Aplicacion.instance.settings.multitrackPublicRequest = false;
			finish();
			resp = true;
			break;
		}

		return resp;
	}
	

	private void loadUserFromSettings() {
		this.userId = app.multitrackSettings.user;
		this.userToken = app.multitrackSettings.password;
		this.userNick = app.multitrackSettings.nick; 
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 9999 comes from the shared add dialog and 9992 from the wanted add dialog. Both are
		// handled the same way: each picked contact goes into both lists.
		case 9999:
		case 9992:
			if (resultCode == Activity.RESULT_OK) {

				if (data.hasExtra("CONTACTS_DATA")) {

					ArrayList<ContactData> res = data.getParcelableArrayListExtra("CONTACTS_DATA");

					if (res == null) {
						break;
					}

					for (ContactData cd : res) {

						// Set for every returned contact, even one already in both lists, so the
						// next OK or Back still sends an update.
						dirty = true;

						MapMarker mm = new MapMarker();
						mm.name = cd.g; // Email
						// Joins the two ContactData fields with one space. If either field is
						// null, it is turned into the text null.
						mm.description = cd.c + " " + cd.d; // Nick
						mm.type = ListType.DESEADOS;

						// The photo lookup is best effort. Any exception leaves the marker with no
						// icon, and getView then shows the default drawable.
						try {
							ContactLookup.ContactInfo contatc = ContactLookup.loadContactByEmail(mm.name, Aplicacion.instance.getContentResolver());
							if (contatc != null) {
								mm.icon = contatc.photo;
							}
							if (mm.icon != null) {

								mm.icon = TrackingService.toCircle(mm.icon);
							}

						} catch (Exception e) {
						}

						// Duplicates are found by name with an exact, case-sensitive match. A
						// contact already in one list is still added to the other.
						if (!containsUser(mm, wantedUsers)) {
							wantedUsers.add(mm);
							mm.visible= true;
							wantedAdapter.notifyDataSetChanged();
						}

						// A separate MapMarker goes into the shared list so that each list owns
						// its own object. Deleting or toggling visibility in one list then leaves
						// the other list's entry untouched.
						if (!containsUser(mm, sharedUsers)) {
							Bitmap icon = mm.icon;
							mm = new MapMarker();
							mm.name= cd.g; // Email
							mm.description= cd.c + " " + cd.d; // Nick
							mm.visible= true;
							mm.type = ListType.COMPARTIDOS;
							mm.icon = icon;
							sharedUsers.add(mm);
							sharedAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		// Fills the open add dialog from a picked contact. It needs a non-null addDialog and
		// contact, and any failure is swallowed. addDialog is cleared afterwards in every case.
		case 999:
			if (resultCode == Activity.RESULT_OK) {
				try {

					ContactLookup.ContactInfo contatc = ContactLookup.loadContactByUri(data.getData(), getContentResolver());

					if (contatc != null && addDialog != null) {

						EditText nickText = (EditText) addDialog.findView(R.id.Et_nick);
						EditText emailText = (EditText) addDialog.findView(R.id.Et_email);
						ImageView image = (ImageView) addDialog.findView(R.id.Et_foto);

						if (contatc.name != null) {
							nickText.setText(contatc.name);
						}
						if (contatc.email != null) {
							emailText.setText(contatc.email);
						}
						if (contatc.photo != null) {
							image.setVisibility(View.VISIBLE);
							image.setImageDrawable(new BitmapDrawable(getResources(), contatc.photo));
						}
					}
				} catch (Exception e) {
				}
			}

			addDialog = null;

			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Each id shows a fragment dialog and the method returns null. Because nothing is then
		// cached under the id, every showDialog call runs this method again and builds a new
		// fragment.
		if (id == 0) {
			ConfirmDialog.newInstance(getString(R.string.error_conecting), false).showDialog(getSupportFragmentManager().beginTransaction(), "", true);

		} else if (id == 99) {
			ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm() {
					// Removes from the list named by the marker's type. Because the lists hold
					// separate objects, only that one entry goes and its copy in the other list
					// stays.
					if (selectedUser != null) {
						dirty = true;
						switch (selectedUser.type) {
						case DESEADOS:
							wantedUsers.remove(selectedUser);
							wantedAdapter.notifyDataSetChanged();
							break;
						case COMPARTIDOS:
							sharedUsers.remove(selectedUser);
							sharedAdapter.notifyDataSetChanged();
							break;

						}
					}
				}
			});
			dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		} else if (id == 202) {
			final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.dialog_multitrack_add, false, true, true);

			dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {

				@Override
				public void onPrimaryClick() {
					EditText nickText = (EditText) dialog.findView(R.id.Et_nick);
					EditText emailText = (EditText) dialog.findView(R.id.Et_email);
					EditText contactText = (EditText) dialog.findView(R.id.Et_contactId);
					ImageView image = (ImageView) dialog.findView(R.id.Et_foto);

					String nick = nickText.getText().toString();
					String email = emailText.getText().toString();

					// Both fields must be non-empty and free of the | character. Otherwise a toast
					// is shown and the dialog's fields are left as typed.
					if (nick.length() == 0 || email.length() == 0) {
						Aplicacion.instance.showToast(R.string.error_noempty, Toast.LENGTH_LONG);
						return;
					}
					if (nick.contains("|") || email.contains("|")) {
						Aplicacion.instance.showToast(R.string.error_invalid_char, Toast.LENGTH_LONG);
						return;
					}
					dirty = true;

					MapMarker mm = new MapMarker();
					mm.name = email; // Email
					mm.description = nick; // Nick
					mm.type = ListType.DESEADOS;

					// This path rejects a user whose email is already in the shared list. It then
					// adds to wanted only if absent and always adds a new shared entry.
					if (containsUser(mm, sharedUsers)) {
						Aplicacion.instance.showToast(R.string.error_usuario_existe, Toast.LENGTH_LONG);
						return;
					}

					// A photo placed in the dialog is turned into a round bitmap. Both list
					// entries then share that one Bitmap object.
					if (image.getDrawable() != null) {
						Bitmap bmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
						mm.icon = TrackingService.toCircle(bmap);
					}

					if (!containsUser(mm, wantedUsers)) {
						wantedUsers.add(mm);
						mm.visible= true;
						wantedAdapter.notifyDataSetChanged();
					}

					Bitmap icon = mm.icon;
					mm = new MapMarker();
					mm.name= email; // Email
					mm.description= nick; // Nick
					mm.visible= true;
					mm.type = ListType.COMPARTIDOS;
					mm.icon = icon;
					sharedUsers.add(mm);
					sharedAdapter.notifyDataSetChanged();

					// The fields are cleared after a successful add so the next entry starts
					// blank.
					nickText.setText("");
					contactText.setText("");
					emailText.setText("");
				}
			});

			dialog.setViewListener(new CustomDialogFragment.ViewListener() {

				@Override
				public void onContentReady(View contentView) {

					Button btn = (Button) contentView.findViewById(R.id.button1);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog closes before the picker starts. Results come back
							// through onActivityResult under 9999.
							dialog.dismiss();
							// Start an activity for the user to pick contacts
							Intent intent = new Intent(ActivityMultitrack.this, ContactPickerActivity.class);
							intent.setPackage("com.reptilemobile.MultipleContactsPicker");
							startActivityForResult(intent, 9999);

						}
					});

				}
			});
			dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);


		} else if (id == 203) {

			final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.dialog_multitrack_add, false, true, true);

			dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {

				@Override
				public void onPrimaryClick() {
					EditText nickText = (EditText) dialog.findView(R.id.Et_nick);
					EditText emailText = (EditText) dialog.findView(R.id.Et_email);
					EditText contactText = (EditText) dialog.findView(R.id.Et_contactId);
					ImageView image = (ImageView) dialog.findView(R.id.Et_foto);

					String nick = nickText.getText().toString();
					String email = emailText.getText().toString();
					String contactId = contactText.getText().toString();

					// This check has no effect, and contactId is not used afterwards.
					if (contactId != null && contactId.length() == 0) {
					}

					if (nick.length() == 0 || email.length() == 0) {
						Aplicacion.instance.showToast(R.string.error_noempty, Toast.LENGTH_LONG);
						return;
					}

					if (nick.contains("|") || email.contains("|")) {
						Aplicacion.instance.showToast(R.string.error_invalid_char, Toast.LENGTH_LONG);
						return;
					}

					dirty = true;

					MapMarker mm = new MapMarker();
					mm.name = email; // Email
					mm.description = nick; // Nick
					mm.type = ListType.DESEADOS;
					mm.visible = true;

					// Mirror of the shared path: it rejects a user whose email is already in the
					// wanted list, always adds to wanted, and adds to shared only if the email is
					// absent there.
					if (containsUser(mm, wantedUsers)) {
						Aplicacion.instance.showToast(R.string.error_usuario_existe, Toast.LENGTH_LONG);
						return;
					}



					if (image.getDrawable() != null) {
						Bitmap bmap = ((BitmapDrawable) image.getDrawable()).getBitmap();					
						mm.icon = TrackingService.toCircle(bmap);
					}

					wantedUsers.add(mm);
					wantedAdapter.notifyDataSetChanged();

					if (!containsUser(mm, sharedUsers)) {
						Bitmap icon = mm.icon;
						mm = new MapMarker();
						mm.name= email; // Email
						mm.description= nick; // Nick
						mm.visible= true;
						mm.type = ListType.COMPARTIDOS;
						mm.icon = icon;
						sharedUsers.add(mm);
						sharedAdapter.notifyDataSetChanged();
					}
					contactText.setText("");
					nickText.setText("");
					emailText.setText("");
				}
			});

			dialog.setViewListener(new CustomDialogFragment.ViewListener() {

				@Override
				public void onContentReady(View contentView) {

					Button btn = (Button) contentView.findViewById(R.id.button1);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Start an activity for the user to pick contacts
							Intent intent = new Intent(ActivityMultitrack.this, ContactPickerActivity.class);
							intent.setPackage("com.reptilemobile.MultipleContactsPicker");
							// Picker results come back under 9992. onActivityResult handles them
							// the same way as 9999.
							startActivityForResult(intent, 9992);

						}
					});

				}
			});
			dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		}

		return null;
	}

	/**
	 * Linear search comparing the name fields with equals. An empty list returns false. For
	 * example, names "a@x" and "A@x" count as different users.
	 */
	private boolean containsUser(MapMarker mapMarker, ArrayList<MapMarker> list) {
		boolean resp = false;

		for (MapMarker item : list) { 
			if (item.name.equals(mapMarker.name)) {
				resp = true;
				break;
			}
		}

		return resp;
	}
	
	private void showProgressDialog() {
		// The dialog is cancelable. Cancelling it is treated as giving up the whole screen, not
		// just the request.
		progressDialog = ProgressDialog.show(ActivityMultitrack.this, null, getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Stops the pending request, clears both flags and finishes with RESULT_CANCELED.
				// None of the edits are saved.
				Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
				trackingSender.cancel();
				Aplicacion.instance.settings.multitrackPublic = false;
				Aplicacion.instance.settings.multitrackPublicRequest = false;
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resp = true;

		// Unlike the OK item, Back with no edits cancels and clears both public flags instead of
		// copying the checkbox states. With edits, it sends the update just like OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!dirty) {
				Aplicacion.instance.settings.multitrackPublic = false;
				Aplicacion.instance.settings.multitrackPublicRequest = false;
				setResult(Activity.RESULT_CANCELED);
				finish();

			} else {
				showProgressDialog();
				state = State.ACTUALIZANDO;
				trackingSender.shareTrack(userId, userToken, sharedUsers, wantedUsers, language);
			}
		} else {
			// All other keys keep their default handling. Back is always consumed here.
			resp = super.onKeyDown(keyCode, event);

		}

		return resp;
	}

	public enum ListType {
		COMPARTIDOS,
		DESEADOS
	}
	
	/**
	 * Holds the activity only weakly, so a reply that arrives after the activity is gone or
	 * finishing is dropped.
	 */
	static class ResponseHandler extends Handler {
        private final WeakReference<ActivityMultitrack> activityRef;

        public ResponseHandler(ActivityMultitrack activity) {
            activityRef = new WeakReference<ActivityMultitrack>(activity);
        }
    
		public void handleMessage(Message msg) {
			
			ActivityMultitrack activity = activityRef.get();
			
			if (activity == null || activity.isFinishing()) {
				return;
			}
			
			// The reply text is read from the RESPONSE entry of the message's data bundle. Parsing
			// must succeed and return a result, or the error dialog (id 0) is shown and the
			// request is cancelled.
			String response = msg.getData().getString("RESPONSE");
			UserProfileParser.UserProfileResult upr = null;
			boolean error = false;
			try {
				
				upr = activity.responseParser.parse(response);
				
			}catch (Exception e) {
				error = true;
			}
			
			// Runs before any branch, so the progress dialog closes on success, on a server error
			// and on a parse failure.
			activity.dismissProgressDialog();

			if (error || upr == null) {
				activity.trackingSender.cancel();
				activity.showDialog(0);
			} else {
				// Any error greater than 0 counts as a failure unless it is 31, 32 or 33, which
				// take the success path like 0. For example, error 5 shows mt_errors[5] only if
				// the array has more than 5 entries; otherwise no message is shown.
				if ((upr.error > 0) && (upr.error < 31 || upr.error > 33)) {
					activity.state = State.NONE;
					
					String[] mtErrors = activity.getResources().getStringArray(R.array.mt_errors);
					if (upr.error < mtErrors.length) {
						Aplicacion.instance.showToast(mtErrors[upr.error], Toast.LENGTH_LONG);
					}

				} else {
					
					// Saving only happens for a reply to an update request. The lists are written
					// first and the flags are then copied from the checkboxes, which are still on
					// screen.
					if (activity.state == State.ACTUALIZANDO) {

						TrackingService.saveUsers(activity.sharedUsers, false);										 
						TrackingService.saveUsers(activity.wantedUsers, true);
						activity.dirty = false;
						Aplicacion.instance.showToast(R.string.updated_friends, Toast.LENGTH_LONG);

						activity.state = State.NONE;
						activity.setResult(Activity.RESULT_OK);
						Aplicacion.instance.settings.multitrackPublic = ((MiCheckBoxFont) activity.findViewById(R.id.cb_public)).isChecked();
						Aplicacion.instance.settings.multitrackPublicRequest = ((MiCheckBoxFont) activity.findViewById(R.id.cb_request_public)).isChecked();
						activity.finish();
					}
				}
			}
		}
    }

	/**
	 * Reads straight from the activity's list, so adding to or removing from that list followed by
	 * notifyDataSetChanged is enough to refresh the view.
	 */
	class UserAdapter extends BaseAdapter implements SectionIndexer {
		ArrayList<MapMarker> items;

		ListType type;

		public UserAdapter(Context context, ListType type) {

			switch (type) {
			case DESEADOS:
				items = wantedUsers;
				break;
			case COMPARTIDOS:
				items = sharedUsers;
				break;
			}

			this.type = type;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the MapMarker. Callers need the list to reach the
			// marker.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View container = convertView;

			if (container == null) {

				// Inflates only when no recycled row is offered. Otherwise a reused row is rebound
				// below with new tags and values.
				container = getLayoutInflater().inflate(R.layout.item_multitrack, null);

			}

			MapMarker item = items.get(position);

			TextView name = (TextView) container.findViewById(R.id.Tv_name);
			TextView id = (TextView) container.findViewById(R.id.Tv_id);

			CheckBox visible = (CheckBox) container.findViewById(R.id.Cb_enabled);
			ImageView delete = (ImageView) container.findViewById(R.id.Im_delete);
			delete.setTag(item);
			delete.setOnClickListener(clickListener);

			ImageView icon = (ImageView) container.findViewById(R.id.Im_icono);
			icon.setTag(item);
			if (item.icon == null) {
				icon.setImageResource(R.drawable.aw_monigote_rutagrupo2);
			} else {
				icon.setImageBitmap(item.icon);
			}
			icon.setOnClickListener(clickListener);

			// Both values are trimmed only for display. The stored marker keeps its original text,
			// and containsUser compares that untrimmed name.
			name.setText(item.description.trim());
			id.setText(item.name.trim());

			// Clear the listener first so that setChecked does not trigger it
			visible.setOnCheckedChangeListener(null);
			visible.setChecked(item.visible);
			// With this we can recover the MapMarker associated with this checkbox
			visible.setTag(item);

			// Register host´s checked change listener to recognize user changes
			visible.setOnCheckedChangeListener(checkedListener);

			return container;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			String s[] = null;
			// Below SDK 11 this returns null, and otherwise an empty array. Together with the two
			// methods above, which always return 0, the list has no usable sections.
			if (app.settings.sdkVersion >= 11) {
				s = new String[] {};
			}
			return s;
		}

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// onStartSession
		FlurryAgent.setReportLocation(false);
		// The session continues if the screen comes back within 3 × 60 × 1000 = 180000 ms, which
		// is three minutes.
		FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// onEndSession 
		FlurryAgent.onEndSession(this);
	}	
	
	/**
	 * Any exception is swallowed, including a NullPointerException when a reply arrives before
	 * showProgressDialog has ever run.
	 */
	private void dismissProgressDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}
}
