/*
 * Shows the user's friend list and sends friend requests (add, accept, reject, delete) to the
 * server. The list comes from FriendManager.fetchFriends, or from the cached friendsById map when
 * the "lastfriends" timestamp in preferences is recent. Requests go through TrackApiClient, and
 * its replies arrive on FriendsHandler. A reply with error code 0 calls loadFriends, so every
 * change that succeeds ends in a full reload. Rows whose online flag is set show accept and reject
 * buttons. Other rows show statistics, and tapping one opens a quick action bar.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutasSitiosSelector;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.modelo.Friend;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FriendsFragment extends SherlockListFragment {
	/**
	 * Shared by the request spinner (showProgress) and the list-loading dialog (loadFriends).
	 * loadFriends first calls dismissLoading, so a spinner still showing from a request is closed
	 * before it is replaced.
	 */
	private Dialog progressDialog;

	/**
	 * Holds the add-friend dialog only while the contact picker is open. The browse button sets
	 * it, and onActivityResult reads it and then clears it.
	 */
	private CustomDialogFragment pickerDialog;
	private FriendManager.FriendsListener friendsCallback;
	private QuickActionBar actionMenu;
	private View anchorView;
	/**
	 * Set by a row's accept/reject button or by a tap on a list row. The delete confirmation and
	 * the view-routes action read it later.
	 */
	private Friend selectedFriend;

	/**
	 * Backing list of FriendsAdapter. It is always refilled in place, so the adapter never needs
	 * to be replaced.
	 */
	private ArrayList<Friend> friends = new ArrayList<Friend>();

	/**
	 * Prints at most two decimals with no trailing zeros: 3.14159 becomes "3.14" and 2.0 becomes
	 * "2".
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("#.##");

	private FriendsParser responseParser = new FriendsParser();
	/**
	 * The handler must be created before friendsClient, because the client receives it during
	 * field initialisation. If the two lines were swapped, the client would get null.
	 */
	private Handler handler = new FriendsHandler(this);
	private TrackApiClient friendsClient = new TrackApiClient(handler);

	private OnClickListener friendButtonListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			// getView tags both row buttons with that row's Friend. A view with no tag sends no
			// request.
			selectedFriend = (Friend) view.getTag();
			if (selectedFriend != null) {
				showProgress();
				// accept
				if (view.getId() == R.id.tv_aceptar) {
					// The button's id picks the call: the accept id calls allowFriend and any
					// other id calls deleteFriend. Both use the stored multitrack credentials and
					// the device's language code.
					friendsClient.allowFriend(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
							selectedFriend.email, Locale.getDefault().getLanguage());
				} else {
					// reject
					friendsClient.deleteFriend(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
							selectedFriend.email, Locale.getDefault().getLanguage());
				}
			}

		}
	};

	/**
	 * Redraws the list on each RefreshEvent. It is subscribed in onResume and unsubscribed in
	 * onPause, so it only fires while the fragment is in the foreground.
	 */
	private SessionListener dataListener = new SessionListener() {
		@Override
		public void onSessionEvent(RefreshEvent event) {
			((FriendsAdapter) getListAdapter()).notifyDataSetChanged();
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {

		// The item ids 1, 3 and 4 match the cases in onOptionsItemSelected: add friend, reload,
		// and main menu. The titles are empty, so only the icons identify the items.
		MenuItem item = menu.addSubMenu(1, 1, 0, "").getItem();
		item.setIcon(R.drawable.aw_boton_mas_m);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.addSubMenu(3, 3, 0, "").getItem();
		item.setIcon(R.drawable.aw_boton_recargar);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(4, 4, 0, "");
		item.setIcon(R.drawable.aw_boton_maestro);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.aw_friends_picker, container,
				false);
		ImageView mimg = (ImageView) view.findViewById(R.id.im_logo_club);
		IconHelper.setCurrentIcon(mimg);
		anchorView = (TextView) view.findViewById(R.id.ancla);

		// Milliseconds since the last successful fetch. A missing key reads as 0, which makes the
		// gap huge and forces a load. For example, a fetch three hours ago gives 10,800,000, which
		// is more than 7,200,000, so loadFriends runs.
		long lastAtt = System.currentTimeMillis()
				- Prefs.getPreferences().getLong("lastfriends", 0);

		// the cached list is reused for two hours
		if (lastAtt > 2 * 3600 * 1000) {
			loadFriends();
		} else {
			friends.clear();
			friends.addAll(FriendManager.friendsById.values());
			// Reverses whatever order friendsById.values() returns.
			Collections.reverse(friends);
		}
		setListAdapter(new FriendsAdapter());
		return view;
	}

	/**
	 * Muestra dialogo progreso;
	 */
	private void showProgress() {
		// The spinner is indeterminate and cancelable. Cancelling it only aborts the pending
		// client request; the activity stays open.
		progressDialog = ProgressDialog.show(getActivity(), null,
				getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_,
						Toast.LENGTH_LONG);
				friendsClient.cancel();
			}
		});
	}

	/**
	 * Every exception is swallowed, including the one thrown when progressDialog is null. Unlike
	 * dismissLoading, this does not clear the field.
	 */
	private void dismissProgress() {
		try {

			progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Carga la lista de amigos
	 */
	private void loadFriends() {
		// The FriendManager comes from Aplicacion.getTileCache.
		FriendManager fm = Aplicacion.instance.getTileCache();
		dismissLoading();
		// Returning false from onSearchRequested keeps the search key from starting a search while
		// the dialog is up.
		ProgressDialog pd = new ProgressDialog(getActivity()) {

			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		pd.setMessage(getString(R.string.proceso_largo));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		// Cancelling this dialog finishes the whole activity, unlike the request spinner.
		pd.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}
		});
		progressDialog = pd;

		pd.show();

		friendsCallback = new FriendManager.FriendsListener() {

			@Override
			public void onFriendsLoaded(final Friend[] loaded) {
				// All list and view work happens inside the posted Runnable. The check below skips
				// it if the fragment has lost its activity or the activity is finishing.
				Aplicacion.instance.postOnHandler(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null
								&& !getActivity().isFinishing()) {
							dismissLoading();
							friends.clear();
							// A null array means the fetch failed. The list stays empty, a toast
							// is shown, and no timestamp is saved, so the next onCreateView
							// fetches again. Null entries inside a good array are skipped.
							if (loaded != null) {
								for (Friend f : loaded) {
									if (f != null) {
										friends.add(f);
									}
								}
								Prefs.getPreferences()
										.edit()
										.putLong("lastfriends",
												System.currentTimeMillis())
										.commit();
								((FriendsAdapter) getListAdapter())
										.notifyDataSetChanged();
							} else {
								((FriendsAdapter) getListAdapter())
										.notifyDataSetChanged();
								Aplicacion.instance.showToast(R.string.aw_err_friends,
										Toast.LENGTH_LONG);
							}

						}

					}
				});

			}
		};

		// Without credentials nothing is fetched and the listener is never called.
		if (!fm.fetchFriends(friendsCallback)) {
			// The listener will not dismiss the dialog in this case, so it is dismissed here.
			dismissLoading();
			Aplicacion.instance.showToast(R.string.aw_err_friends, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Closes progressDialog only if it is showing and ignores errors from dismiss. The field is
	 * set to null either way.
	 */
	private void dismissLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		progressDialog = null;
	}

	@Override
	public void onPause() {
		Aplicacion.instance.getTrackStore()
				.unsubscribe(RefreshEvent.TYPE, dataListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		Aplicacion.instance.getTrackStore()
				.subscribe(RefreshEvent.TYPE, dataListener);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// getView() is already null in onDestroy, so the views are cleaned here.
		View view = getView();
		if (view != null) {
			ViewCleaner.clean(view);
		}
		super.onDestroyView();
		// The list is emptied after the view is gone, so a recreated view fills it again in
		// onCreateView.
		friends.clear();
	}

	/**
	 * getItem returns the position, not the Friend. The Friend is stored as the row view's tag
	 * instead, and onListItemClick reads it from there.
	 */
	class FriendsAdapter extends BaseAdapter {

		public FriendsAdapter() {
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. Both branches below set the visibility of both
			// button groups, so a recycled row never keeps the state of its previous friend.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.aw_friends_list, null);

			TextView name = (TextView) convertView.findViewById(R.id.tv_nombre);

			TextView email = (TextView) convertView
					.findViewById(R.id.tv_email);

			TextView rutasV = (TextView) convertView
					.findViewById(R.id.tv_rutas);

			TextView sitiosV = (TextView) convertView
					.findViewById(R.id.tv_sitios);
			TextView distV = (TextView) convertView.findViewById(R.id.tv_dist);
			TextView durV = (TextView) convertView.findViewById(R.id.tv_dur);
			ImageView foto = (ImageView) convertView.findViewById(R.id.Foto);

			Friend f = friends.get(position);

			name.setText(f.name);
			email.setText(f.email);

			ViewGroup groupPending = (ViewGroup) convertView
					.findViewById(R.id.botones);
			ViewGroup groupFriend = (ViewGroup) convertView
					.findViewById(R.id.textos);

			// A set online flag shows the accept/reject group in the aw_color_db_up colour. Each
			// button is tagged with the Friend for friendButtonListener.
			if (f.online) {
				groupPending.setVisibility(View.VISIBLE);
				groupFriend.setVisibility(View.GONE);
				email.setTextColor(getResources().getColor(
						R.color.aw_color_db_up));
				TextView add = (TextView) convertView
						.findViewById(R.id.tv_aceptar);

				TextView remove = (TextView) convertView
						.findViewById(R.id.tv_rechazar);
				add.setTag(f);
				remove.setTag(f);

				add.setOnClickListener(friendButtonListener);
				remove.setOnClickListener(friendButtonListener);

			} else {
				// normal state
				email.setTextColor(Color.WHITE);
				groupFriend.setVisibility(View.VISIBLE);
				groupPending.setVisibility(View.GONE);
				rutasV.setText(String.valueOf(f.score));
				sitiosV.setText(String.valueOf(f.rank));
				// The distance is scaled by the user's distance factor and followed by the unit
				// text. For example, distance 10 with factor 0.5 prints "5" and then the unit.
				distV.setText(
						distanceFormat.format(f.distance
								* Aplicacion.instance.settings.distanceFactor)
								+ Aplicacion.instance.settings.distanceUnit);

				// lastSeen is treated as seconds. For example, 5000 gives hours 1 and minutes
				// (5000-3600)/60 = 23, shown as "01:23 h:m". Values of 100 hours or more print
				// more than two digits.
				long dur = f.lastSeen;
				long hours = dur / 3600;
				long minutes = (dur - hours * 3600) / 60;
				durV.setText(String.format("%02d:%02d h:m", hours, minutes));

			}

			// The default picture is used when the Friend has no photo bitmap.
			Bitmap bi = f.getPhoto();
			if (bi != null)
				foto.setImageBitmap(bi);
			else
				foto.setImageResource(R.drawable.aw_foto_defecto);

			convertView.setTag(f);

			return convertView;

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false in every case, even for items it handles.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		// 202 is the add-friend code in showActionDialog.
		case 1:
			showActionDialog(202);
			break;
		case 3:
			loadFriends();
			break;
		case 4:
			showMainMenu();
			break;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Only rows whose online flag is clear open the action bar. Rows with the flag set are
		// handled by their own buttons.
		Object tag = v.getTag();
		if (tag instanceof Friend) {
			// estado normal, activa menu descarga tracks
			if (!((Friend) tag).online) {

				selectedFriend = (Friend) tag;

				actionMenu = new QuickActionBar(anchorView);

				OnClickListener ocl = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The ActionItem tag picks the action. 0 opens ActivityDownloadTracks for
						// the friend's email, with result code 969. 1 asks to confirm the delete.
						// The menu is dismissed after either one.
						switch ((Integer) ((ActionItem) v.getTag()).getTag()) {

						// ver rutas
						case 0: {
							Intent iv = new Intent(getActivity(),
									ActivityDownloadTracks.class);
							iv.putExtra("friend", selectedFriend.email);
							startActivityForResult(iv, 969);
							break;
						}

						case 1: {
							showActionDialog(333);
							break;
						}

						}
						dismissActionMenu();
					}
				};

				// "View routes" is offered only when the friend's score is above 0. The delete
				// item below is always added.
				if (selectedFriend != null && selectedFriend.score > 0) {
					ActionItem ai = new ActionItem();
					ai.setTitle(getString(R.string.aw_ver_rutas));
					ai.setIcon(getResources()
							.getDrawable(R.drawable.aw_boton_rutas_sitios));
					ai.setOnClickListener(ocl);
					ai.setTag(Integer.valueOf(0));
					actionMenu.addActionItem(ai);
				}

				ActionItem ai = new ActionItem();
				ai.setTitle(getString(R.string.aw_cancelar_amistad));
				ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_eliminar));
				ai.setOnClickListener(ocl);
				ai.setTag(Integer.valueOf(1));
				actionMenu.addActionItem(ai);

				actionMenu.setAnimStyle(3);
				actionMenu.show();

			}
		}
	}

	/**
	 * For 999, a picked contact fills the add-friend dialog if it is still held. For 969,
	 * RESULT_FIRST_USER asks the hosting ActivityRutasSitiosSelector to refresh. Any other code,
	 * including 998, is ignored here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Contact picked for the invite dialog (the preferences screen uses its own code, 998).
		case 999:
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = intent.getData();
				ContactLookup.ContactInfo ci = ContactLookup.loadContactByUri(contactData,
						getActivity().getContentResolver());
				if (ci != null) {

					if (pickerDialog != null) {
						EditText nick = (EditText) pickerDialog
								.findView(R.id.Et_nick);
						EditText email = (EditText) pickerDialog
								.findView(R.id.Et_email);
						ImageView foto = (ImageView) pickerDialog
								.findView(R.id.Et_foto);
						if (ci.name != null)
							nick.setText(ci.name);
						if (ci.email != null)
							email.setText(ci.email);
						if (ci.photo != null) {
							foto.setVisibility(View.VISIBLE);
							foto.setImageDrawable(new BitmapDrawable(
									getResources(), ci.photo));
						}
					}

				}
			}

			// Cleared whether or not a contact was picked, so a later result cannot write into a
			// dialog that is already gone.
			pickerDialog = null;
			break;
		case 969:
			if (resultCode == Activity.RESULT_FIRST_USER) {
				FragmentActivity fa = getActivity();
				if (fa instanceof ActivityRutasSitiosSelector) {
					((ActivityRutasSitiosSelector) fa).requestRefresh();
				}
			}
			break;
		}
	}

	/**
	 * Muestra el dialogo añadir amigo
	 */
	private void showActionDialog(int action) {

		// 202 opens the add-friend dialog and 333 opens the delete confirmation. Any other value
		// does nothing.
		if (action == 202) {

			final CustomDialogFragment cdf = CustomDialogFragment
					.newInstance(R.layout.dialog_multitrack_add, false, true,
							true);
			cdf.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
				@Override
				public void onPrimaryClick() {

					EditText email = (EditText) cdf.findView(R.id.Et_email);

					String mail = email.getText().toString();

					// An empty email only shows a toast, and no request is sent.
					if (mail.length() == 0) {
						Aplicacion.instance.showToast(R.string.error_noempty,
								Toast.LENGTH_LONG);
					} else {
						showProgress();
						friendsClient.addFriend(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
								mail, Locale.getDefault().getLanguage());

					}

				}
			});

			cdf.setViewListener(new CustomDialogFragment.ViewListener() {

				@Override
				public void onContentReady(View content) {

					Button browse = (Button) content.findViewById(R.id.button1);
					// The nick field is hidden in this dialog, but onActivityResult still writes
					// the contact's name into it.
					cdf.findView(R.id.Et_nick).setVisibility(View.GONE);
					browse.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is stored before the picker starts, so onActivityResult
							// can fill its fields.
							pickerDialog = cdf;
							Intent myIntent = new Intent(Intent.ACTION_PICK);
							myIntent.setType("vnd.android.cursor.dir/contact");
							try {
								// If no app can handle the pick intent, a toast is shown and
								// pickerDialog stays set.
								startActivityForResult(myIntent, 999);
							} catch (ActivityNotFoundException e) {
								Aplicacion.instance.showToast(R.string.no_activity,
										Toast.LENGTH_LONG);
							}
						}
					});
				}
			});
			cdf.showDialog(getActivity().getSupportFragmentManager().beginTransaction(), "",
					true);
		} else if (action == 333) {

			ConfirmDialog cf = ConfirmDialog
					.newInstance(
							getString(R.string.delete_friend),
							true);
			cf.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// confirmado borrar amigo
					if (selectedFriend != null) {
						showProgress();
						friendsClient.deleteFriend(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password,
								selectedFriend.email, Locale.getDefault().getLanguage());
					}
				}
			});
			cf.showDialog(getActivity().getSupportFragmentManager().beginTransaction(), "", true);
		}
	}

	/**
	 * Muestra el menu principal
	 */
	private void showMainMenu() {
		// Builds the main menu. The ActionItem tags 2 to 5 open, in order, the profile,
		// preferences (result code 998), help and about screens.
		actionMenu = new QuickActionBar(anchorView);

		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This menu closes before it dispatches, unlike the row menu, which closes after.
				dismissActionMenu();
				switch ((Integer) ((ActionItem) v.getTag()).getTag()) {
				case 2: {
					Intent ir = new Intent(getActivity(),
							ActivityMiPerfil.class);
					startActivity(ir);
					break;
				}

				case 3: {

					Intent ir = new Intent(getActivity(),
							ActivityPreferencesXML.class);

					startActivityForResult(ir, 998);
					break;
				}
				case 4: {
					Intent ir = new Intent(getActivity(), ActivityHelp.class);
					startActivity(ir);
					break;
				}

				case 5: {
					Intent ir = new Intent(getActivity(),
							DialogActivityAcercade.class);
					startActivity(ir);
					break;
				}

				}
			}
		};

		ActionItem ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_micuenta));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
		ai.setOnClickListener(ocl);
		ai.setTag(Integer.valueOf(2));
		actionMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.configurar));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
		ai.setOnClickListener(ocl);
		ai.setTag(Integer.valueOf(3));
		actionMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_ayuda));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
		ai.setOnClickListener(ocl);
		ai.setTag(Integer.valueOf(4));
		actionMenu.addActionItem(ai);

		ai = new ActionItem();
		ai.setTitle(getString(R.string.aw_acercade));
		ai.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
		ai.setOnClickListener(ocl);
		ai.setTag(Integer.valueOf(5));
		actionMenu.addActionItem(ai);

		actionMenu.setAnimStyle(3);
		actionMenu.show();

	}

	/**
	 * A failed dismiss is only logged. The finally block always clears actionMenu.
	 */
	protected void dismissActionMenu() {
		if (actionMenu != null) {
			try {
				actionMenu.dismiss();
			} catch (Exception e) {
				Log.e("oruxmaps-->", "error dismiss Qa");
			} finally {
				actionMenu = null;
			}
		}
	}

	/**
	 * Manejador de los mensajes para la comunicacion
	 * 
	 */
	static class FriendsHandler extends Handler {

		/**
		 * A weak reference, so replies still pending do not keep a destroyed fragment alive.
		 */
		private final WeakReference<FriendsFragment> fragmentRef;

		public FriendsHandler(FriendsFragment fragment) {
			this.fragmentRef = new WeakReference<FriendsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			FriendsFragment fragment = fragmentRef.get();
			// A reply is dropped if the fragment has been collected or its activity is gone or
			// finishing.
			if (fragment == null || fragment.getActivity() == null
					|| fragment.getActivity().isFinishing()) {
				return;
			}
			// The server reply is read from the "RESPONSE" key. If parsing fails, the spinner is
			// still dismissed but no message is shown.
			String respuesta = msg.getData().getString("RESPONSE");

			boolean error = false;
			FriendsParser.FriendsResult result = null;
			try {

				result = fragment.responseParser.parse(respuesta);
			} catch (Exception e) {

				error = true;
			}

			fragment.dismissProgress();
			if (!error && result != null) {
				// Error 0 reloads the list. Any other code looks up its text in mt_errors, and
				// codes past the end of the array show an empty text. For example, with 5 entries,
				// code 2 shows values[2] and code 7 shows "".
				if (result.error == 0) {

					fragment.loadFriends();

				} else {
					String[] values = fragment.getActivity().getResources()
							.getStringArray(R.array.mt_errors);
					Aplicacion.instance.showToast(fragment.getString(R.string.aw_err_friends)
							+ "-->"
							+ ((result.error < values.length) ? values[result.error]
									: ""), Toast.LENGTH_LONG);
				}

			}

		}
	};
}
