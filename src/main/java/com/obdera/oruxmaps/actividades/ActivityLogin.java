/*
 * Runs a multi-step account flow for a tracking service. The steps are an entry choice, a
 * registration form, body data, club choice, login with email and password, and password recovery.
 * showScreen swaps each step in as a fragment inside one container. The fragments write their
 * input straight into this activity's private fields, which act as state shared across steps.
 * Requests go through TrackApiClient, and its replies arrive at LoginHandler, which parses them
 * and picks the outcome from the action field set just before each request. A successful
 * registration or login stores the profile through Aplicacion, then advances the flow or finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiButtonFont;
import com.obdera.oruxmaps.misviews.MiEditTextFont;
import com.obdera.oruxmaps.misviews.MiRadioButtonFont;
import com.obdera.oruxmaps.servicios.TrackingService;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import android.support.v4.app.FragmentTransaction;
import unnamed.ExportDialog;
import unnamed.ConfirmDialog;
import unnamed.UserProfileParser;
import unnamed.TrackApiClient;
import unnamed.ViewCleaner;
import unnamed.MultitrackSettings;
import unnamed.MapMarker;
import unnamed.ClubDirectory;
import unnamed.Prefs;

public class ActivityLogin extends SherlockFragmentActivity {

	/**
	 * Screen ids accepted by showScreen and by the "pantalla" intent extra; onKeyDown compares
	 * them by numeric order, so renumbering changes how Back behaves.
	 */
	private static final int	PANTALLA_INICIAL			= 1;
	private static final int	PANTALLA_INICIAL_RECORDAR	= 2;
	private static final int	PANTALLA_FORMULARIO			= 3;
	private static final int	PANTALLA_EMAIL				= 4;
	private static final int	PANTALLA_WELCOME			= 5;
	private static final int	PANTALLA_CLUB_LIST			= 6;
	private static final int	PANTALLA_CLUB_WELCOME		= 7;
	private static final int	PANTALLA_END				= 8;

	/**
	 * Names the request in flight; LoginHandler branches on it and sets it back to NONE after
	 * error replies and every success branch, so it must be assigned before the matching webClient
	 * call.
	 */
	private LoginMode			action;
	/**
	 * Set by showScreen and read only by onKeyDown to decide where Back goes.
	 */
	private int					currentScreen;
	private TrackApiClient		webClient;

	private UserProfileParser	responseParser;

	private ProgressDialog		progressDialog;
	/**
	 * Input gathered across fragments; it lives on the activity so it survives each fragment being
	 * replaced, and fragments prefill their fields from it.
	 */
	private String				name, password, email, clubName;
	private boolean				male;
	/**
	 * Milliseconds since the epoch; 0 means no date entered yet, so RegisterFragment leaves its
	 * date field empty.
	 */
	private long				birthDate;
	/**
	 * Two user lists loaded from TrackingService with flag false and true, merged with a login
	 * reply and saved back with the same flags.
	 */
	private ArrayList<MapMarker>			tracks, extraTracks;
	/**
	 * Static and prefixed with a space so the static BodyDataFragment can put it straight into its
	 * weight hint.
	 */
	private static String		weightUnit;
	/**
	 * Stored weight is multiplied by this to display and typed weight is divided by it to store.
	 */
	private double				weightUnitFactor;
	/**
	 * Kept in base units; 0 means nothing entered, and the body data form then shows no value.
	 */
	private float				weight, height;
	/**
	 * Created with the instance so onCreate can hand it to the TrackApiClient.
	 */
	private Handler	responseHandler	= new LoginHandler(this);
	/**
	 * Encoded as 8 + 2 × list index, so the default 8 is the first entry of the activity type
	 * list.
	 */
	private int		activityType	= 8;

	/**
	 * Holds the activity weakly so a pending reply does not keep a closed screen alive; replies
	 * arriving after the activity is gone or finishing are dropped.
	 */
	static class LoginHandler extends Handler {
		private final WeakReference<ActivityLogin>	activityRef;

		public LoginHandler(ActivityLogin activity) {
			this.activityRef = new WeakReference<ActivityLogin>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityLogin activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// The raw reply text is carried under the "RESPONSE" key of the message bundle.
			Bundle bundle = msg.getData();
			String responseString = bundle.getString("RESPONSE");
			boolean errorEnParseo = false;
			UserProfileParser.UserProfileResult result = null;
			// A parser exception and a null result are handled alike below.
			try {
				result = activity.responseParser.parse(responseString);
			} catch (Exception e) {
				errorEnParseo = true;
			}
			// The spinner is closed before branching, so every reply path ends it.
			activity.dismissProgress();
			if (errorEnParseo || result == null) {
				// An unreadable reply cancels the client and shows the generic login error dialog
				// (id 0); action is left unchanged on this path.
				activity.webClient.cancel();
				activity.showDialog(0);
				return;
			}
			// Positive error codes index the mt_errors string array, so code 2 shows its third
			// entry; codes at or beyond the array length produce no message.
			if (result.error > 0) {
				activity.action = LoginMode.NONE;
				String[] errores = activity.getResources().getStringArray(R.array.mt_errors);
				if (result.error < errores.length)
					Aplicacion.instance.showToast(errores[result.error], Toast.LENGTH_LONG);
			} else {
				// Éxito
				if (activity.action == LoginMode.REGISTRANDO) {
					// After registration the profile is saved with no photo and the club sent with
					// register. userOk is false (login passes true). The timestamp is the local clock.
					Aplicacion.instance.setMultitrack(new MultitrackSettings(activity.email, activity.password, activity.name, "", new Date(
							activity.birthDate), activity.male, activity.weight, activity.height, activity.activityType, ClubDirectory.clubs.get(activity.clubName), false, 
							System.currentTimeMillis(),0));
					// Persists the settings object just installed by setMultitrack.
					Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
					activity.showScreen(PANTALLA_CLUB_WELCOME);
					FlurryAgent.logEvent("ev_alta_user");
				} else if (activity.action == LoginMode.REMEMBERPASS) {
					Aplicacion.instance.showToast(R.string.remember_pass, Toast.LENGTH_LONG);
					activity.finish();
				} else if (activity.action == LoginMode.LOGIN) {
					// A login reply without a profile cannot be used: same as an unreadable reply.
					if (result.profile == null || result.groups == null) {
						activity.action = LoginMode.NONE;
						activity.showDialog(0);
						return;
					}
					// With a profile, groups holds two lists (shared users, requested users).
					@SuppressWarnings("unchecked")
					ArrayList<ArrayList<MapMarker>> groups = (ArrayList<ArrayList<MapMarker>>) result.groups;
					// Each received user is added only when no local entry has the same name, so
					// local entries win on duplicates; e.g. local [A, B] plus received [B, C]
					// gives [A, B, C].
					boolean existe;
					for (MapMarker t : groups.get(0)) {
						existe = false;
						for (MapMarker tl : activity.tracks) {
							if (t.name.equals(tl.name)) {
								existe = true;
								break;
							}
						}
						if (!existe) activity.tracks.add(t);
					}
					// Same name-based merge for the second list, into extraTracks.
					for (MapMarker t : groups.get(1)) {
						existe = false;
						for (MapMarker tl : activity.extraTracks) {
							if (t.name.equals(tl.name)) {
								existe = true;
								break;
							}
						}
						if (!existe) activity.extraTracks.add(t);
					}

					// The boolean flags match those used by loadUsers in onCreate, keeping each
					// list in its own store.
					TrackingService.saveUsers(activity.tracks, false);
					TrackingService.saveUsers(activity.extraTracks, true);
					// The subscription is not part of the login reply: the stored one is kept.
					long subscription = Aplicacion.instance.multitrackSettings != null ? Aplicacion.instance.multitrackSettings.subscriptionMillis : 0;
					// The profile comes from the server, but the password is the one typed here,
					// and the flag passed is true where registration passes false.
					Aplicacion.instance.setMultitrack(new MultitrackSettings(result.profile.user, activity.password, result.profile.nick, result.profile.url,
							result.profile.birthDate, result.profile.male, result.profile.weight, result.profile.height, result.profile.activity,
							result.profile.club, true, result.profile.registrationMillis, subscription));
					Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
					activity.finish();
				} else if (activity.action == LoginMode.CLUB) {
					// Only a club code of exactly 1 counts as success; anything else shows a toast
					// and stays on the club list.
					if (result.club != 1) {
						Aplicacion.instance.showToast(R.string.err_club, Toast.LENGTH_LONG);
					} else activity.showScreen(PANTALLA_END);
				}
				// Reached after every success branch except the early return for a login reply
				// without a profile, which resets action itself.
				activity.action = LoginMode.NONE;
			}
		}
	}

	/**
	 * NONE means no request is awaiting a reply.
	 */
	enum LoginMode {
		NONE, REGISTRANDO, REMEMBERPASS, LOGIN, CLUB
	}

	/**
	 * Captured when the activity instance is constructed.
	 */
	private Aplicacion	app	= Aplicacion.instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate. Passing null there keeps saved fragment
		// state from being restored, so the flow always restarts at the screen named in the
		// intent.
		setTheme(Aplicacion.themeResId);
		super.onCreate(null);
		app.applyLocale();
		getWindow().setBackgroundDrawable(null);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Must come before setContentView, which adds the content the window feature depends on.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_login);
		// Later branches compare startScreen with PANTALLA_INICIAL to tell the full registration
		// flow from a direct entry, such as straight to the club list.
		startScreen=getIntent().getIntExtra("pantalla", PANTALLA_INICIAL);
		// The first fragment is shown before webClient exists; fragments only use it from click
		// handlers, which run later.
		showScreen(startScreen);
		webClient = new TrackApiClient(responseHandler);
		extraTracks = TrackingService.loadUsers(true);
		tracks = TrackingService.loadUsers(false);
		// Reads the "peso_units" preference, "kg" by default, and adds the leading space the hint
		// and the comparison below expect.
		weightUnit = " " + Prefs.getPreferences().getString("peso_units", "kg");
		// Any unit other than kg uses factor 2.2046226703567156; e.g. a stored 70 displays as
		// about 154.32, and typing 154.32 stores about 70.
		weightUnitFactor = weightUnit.equals(" kg") ? 1d : 2.2046226703567156d;
		// If the parser cannot be built the activity finishes before the data policy dialog is
		// shown.
		try {
			responseParser = new UserProfileParser();
		} catch (Exception e) {
			finish();
			return;
		}

		// Data policy dialog
		action = LoginMode.NONE;
		// Routed through onCreateDialog, which shows the data policy confirmation.
		showDialog(33);

	}

	@Override
	public void onDestroy() {
		// Clears the view tree under the content root before the activity is torn down.
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	/**
	 * Builds a new fragment on every call, so each screen refills its views from the activity
	 * fields rather than from earlier fragment state.
	 */
	public void showScreen(int screen) {
		Fragment f = null;
		switch (screen) {
		case PANTALLA_INICIAL:
			f = new EntryFragment();
			currentScreen=PANTALLA_INICIAL;
			break;
		case PANTALLA_INICIAL_RECORDAR:
			f = new RegisterFragment();
			currentScreen=PANTALLA_INICIAL_RECORDAR;
			break;
		case PANTALLA_FORMULARIO:
			f = new BodyDataFragment();
			currentScreen=PANTALLA_FORMULARIO;
			break;
		case PANTALLA_EMAIL:
			f = new EmailFragment();
			currentScreen=PANTALLA_EMAIL;
			break;
		case PANTALLA_WELCOME:
			f = new WelcomeFragment();
			currentScreen=PANTALLA_WELCOME;
			break;
		case PANTALLA_CLUB_LIST:
			f = new ClubListFragment();
			currentScreen=PANTALLA_CLUB_LIST;
			break;
		case PANTALLA_CLUB_WELCOME:
			f= new ClubConfirmFragment();
			currentScreen=PANTALLA_CLUB_WELCOME;
			break;
		case PANTALLA_END:
			f = new FinishFragment();
			currentScreen=PANTALLA_END;
			break;
		default:
			break;
		}

		// The transaction is not added to a back stack, so Back never pops fragments and is
		// handled by onKeyDown instead.
		FragmentTransaction transaction =	getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.contentFragment, f);
		transaction.commit();
	}

	/**
	 * Shows an indeterminate, cancelable spinner. Cancelling it shows a toast, cancels the client
	 * and finishes the whole activity rather than returning to the form.
	 */
	private void showProgress() {
		progressDialog = ProgressDialog.show(this, null, getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
				webClient.cancel();
				finish();
			}
		});
	}
	/**
	 * Shows ConfirmDialog fragments and returns null. Because nothing is returned, the platform
	 * keeps no dialog for the id, so each showDialog call comes back here and shows a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			// Id 0 is the generic error used for unreadable or profile-less replies.
			ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.error_login_aw), false);
			d.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		} else if (id == 33) {
			// show data policy
			ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.data_policy), true);
			// Rejecting (cancelling) the data policy closes the login screen; accepting keeps it.
			d.setCancelCallback(new ConfirmDialog.ConfirmCancelCallback() {
				@Override
				public void onCancel() {
					finish();
				}
			});
			d.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		}
		
		return null;
	}

	/**
	 * progressDialog is null until showProgress first runs, and any exception from dismiss is
	 * swallowed here.
	 */
	private void dismissProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Back finishes from the entry, registration, email, body data and welcome screens. From the
	 * club list, club confirmation or end screens it returns to body data when the flow began at
	 * the entry screen, and finishes otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragments' own back buttons call this with a null event; the Back branch never reads
		// the event.
		boolean val = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (currentScreen >= PANTALLA_FORMULARIO && currentScreen != PANTALLA_EMAIL) {
				if (currentScreen>= PANTALLA_CLUB_LIST && startScreen==PANTALLA_INICIAL) showScreen(PANTALLA_FORMULARIO);
				else finish();
			} else finish();
			break;
		default:
			// All other keys keep their default handling.
			val = super.onKeyDown(keyCode, event);
			break;
		}
		return val;
	}

	/**
	 * Screen the activity was started on, read by the fragments to choose between continuing the
	 * flow and finishing.
	 */
	private int startScreen;
	
	@Override
	protected void onResume() {
		super.onResume();
		// A Flurry session runs from resume to pause, continuing across pauses shorter than 180000
		// ms (three minutes), with location reporting and crash capture turned off.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(180000);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * First screen: go to registration, go to login, or close. Closing with bt_norecordar also
	 * stores false under "recuerda_ligon".
	 */
	public static class EntryFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.aw_fragment_login1, container, false);
			MiButtonFont bentrar = (MiButtonFont) rootView.findViewById(R.id.bt_entrar);
			MiButtonFont bregistrarse = (MiButtonFont) rootView.findViewById(R.id.bt_registrarse);
			MiButtonFont brecordar = (MiButtonFont) rootView.findViewById(R.id.bt_recordar);
			MiButtonFont bnorecordar = (MiButtonFont) rootView.findViewById(R.id.bt_norecordar);
			bentrar.setOnClickListener(clickListener);
			bregistrarse.setOnClickListener(clickListener);
			brecordar.setOnClickListener(clickListener);
			bnorecordar.setOnClickListener(clickListener);
			return rootView;
		}

		private OnClickListener	clickListener	= new OnClickListener() {

													public void onClick(View v) {
														switch (v.getId()) {
														case R.id.bt_registrarse:
															((ActivityLogin) getActivity()).showScreen(PANTALLA_INICIAL_RECORDAR);
															break;
														case R.id.bt_entrar:
															((ActivityLogin) getActivity()).showScreen(PANTALLA_EMAIL);
															break;
														case R.id.bt_recordar:
															((ActivityLogin) getActivity()).finish();
															break;
														case R.id.bt_norecordar:
															// commit writes the preference before the activity
															// finishes.
															Prefs.getPreferences().edit().putBoolean("recuerda_ligon", false).commit();
															((ActivityLogin) getActivity()).finish();
															break;
														}
													}
												};

	}

	/**
	 * Registration form. It accepts a birth date as "05.03.1990" or "05031990", checks the fields,
	 * then moves on to body data.
	 */
	public static class RegisterFragment extends Fragment {
		/**
		 * SimpleDateFormat is lenient by default, so an out-of-range day such as "31.02.1990"
		 * rolls over into March instead of failing.
		 */
		SimpleDateFormat	format	= new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		SimpleDateFormat	format2	= new SimpleDateFormat("ddMMyyyy", Locale.US);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ActivityLogin activity = (ActivityLogin) getActivity();
			View rootView = inflater.inflate(R.layout.aw_fragment_login2, container, false);
			TextView tvLink = (TextView) rootView.findViewById(R.id.terms);
			tvLink.setMovementMethod(LinkMovementMethod.getInstance());
			tvLink.setText(Html.fromHtml(getString(R.string.aw_terminos_serv)));

			// With no Google accounts only a toast appears, and the button keeps any email entered
			// earlier. One account fixes the button to it. Several accounts let the user pick from
			// a list.
			AccountManager manager = AccountManager.get(getActivity());
			final Account[] accounts = manager.getAccountsByType("com.google");

			final MiEditTextFont nam = (MiEditTextFont) rootView.findViewById(R.id.et_nombre);
			// Prefilling from the activity fields restores input when the user comes back from the
			// body data screen.
			if (activity.name != null) nam.setText(activity.name);
			final MiEditTextFont passw = (MiEditTextFont) rootView.findViewById(R.id.et_passw);
			final MiEditTextFont confPassw = (MiEditTextFont) rootView.findViewById(R.id.et_confirmar);
			final MiEditTextFont dat = (MiEditTextFont) rootView.findViewById(R.id.et_nacimiento);
			if (activity.birthDate != 0) dat.setText(format.format(new Date(activity.birthDate)));
			final MiRadioButtonFont hombre = (MiRadioButtonFont) rootView.findViewById(R.id.rb_hombre);
			final MiRadioButtonFont mujer = (MiRadioButtonFont) rootView.findViewById(R.id.rb_mujer);
			if (activity.male) hombre.setChecked(true);
			else mujer.setChecked(true);
			final MiButtonFont emailButton = (MiButtonFont) rootView.findViewById(R.id.bt_email);
			if (activity.email != null && activity.email.length() > 0) emailButton.setText(activity.email);
			if (accounts == null || accounts.length == 0) Aplicacion.instance.showToast(R.string.aw_cuenta_google, Toast.LENGTH_LONG);
			else if (accounts.length == 1) {
				emailButton.setText(accounts[0].name);
				emailButton.setClickable(false);
			} else {
				emailButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// The name list is rebuilt on each click from the accounts read when the
						// view was made.
						final String[] names = new String[accounts.length];
						for (int i = 0; i < accounts.length; i++) {
							names[i] = accounts[i].name;
						}
						new ExportDialog().createDialog(getActivity(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = names[which];
								if (name != null) emailButton.setText(name);
							}
						}, names).show();
					}
				});
			}
			MiButtonFont bcont = (MiButtonFont) rootView.findViewById(R.id.bt_aceptar);
			bcont.setOnClickListener(new OnClickListener() {
				// Fields are copied to the activity before validation, so a rejected form still
				// leaves its values there. Checks run in order (date, email, empty fields, the '|'
				// character, password match), and the first failure shows a toast and returns.
				public void onClick(View v) {
					// comprobar datos
					// email
					activity.email = emailButton.getText().toString();
					activity.password = passw.getText().toString();
					String conf = confPassw.getText().toString();
					activity.name = nam.getText().toString();
					activity.male = hombre.isChecked();
					String fdat = dat.getText().toString();
					try {
						// The dotted form is tried first; "05031990" fails it and then parses with
						// the compact form as 5 March 1990.
						activity.birthDate = format.parse(fdat).getTime();
					} catch (ParseException e) {
						try {
							activity.birthDate = format2.parse(fdat).getTime();
						} catch (ParseException e1) {
							// error fecha
							Aplicacion.instance.showToast(R.string.error_nac, Toast.LENGTH_LONG);
							return;
						}
					}

					// The only email check is that an "@" is present.
					if (!activity.email.contains("@")) {
						Aplicacion.instance.showToast(R.string.error_email, Toast.LENGTH_LONG);
						return;
					}
					if (activity.name.length() == 0 || activity.password.length() == 0 || conf.length() == 0) {
						Aplicacion.instance.showToast(R.string.error_noempty, Toast.LENGTH_LONG);
						return;
					}
					// '|' is refused in the name and both password fields.
					if (activity.name.contains("|") || activity.password.contains("|") || conf.contains("|")) {
						Aplicacion.instance.showToast(R.string.error_invalid_char, Toast.LENGTH_LONG);
						return;
					}
					if (!activity.password.equals(conf)) {
						Aplicacion.instance.showToast(R.string.error_pass, Toast.LENGTH_LONG);
						return;
					}
					((ActivityLogin) getActivity()).showScreen(PANTALLA_FORMULARIO);
				}
			});

			MiButtonFont bvolver = (MiButtonFont) rootView.findViewById(R.id.bt_volver);
			bvolver.setOnClickListener(new OnClickListener() {
				// Goes through onKeyDown, which finishes the activity from this screen.
				public void onClick(View v) {
					((ActivityLogin) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			});
			return rootView;
		}
	}

	/**
	 * Body data step. It collects weight, height and activity type, leads to the club list, and
	 * sends the registration request with everything gathered.
	 */
	public static class BodyDataFragment extends Fragment {
		/**
		 * Local copy for display; the value sent is the activity's field set in the picker
		 * callback.
		 */
		int	activityType	= 8;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.aw_fragment_login3, container, false);
			final MiEditTextFont pe = (MiEditTextFont) rootView.findViewById(R.id.et_peso);
			pe.setHint(getString(R.string.peso) + "  (" + weightUnit + " )");
			final MiEditTextFont al = (MiEditTextFont) rootView.findViewById(R.id.et_altura);
			al.setHint(getString(R.string.altura) + "  (" + Aplicacion.instance.settings.heightUnit + " )");
			final ActivityLogin activity = (ActivityLogin) getActivity();
			// Shown in the user's unit; e.g. a stored 70 with factor 1 shows "70.0".
			if (activity.weight > 0)
				pe.setText(String.valueOf(activity.weight * activity.weightUnitFactor));
			if (activity.height > 0)
				al.setText(String.valueOf(activity.height * Aplicacion.instance.settings.heightFactor));
			final MiButtonFont tact = (MiButtonFont) rootView.findViewById(R.id.bt_actividad);
			final String[] entries = getResources().getStringArray(R.array.entries_aw_tipos_actividad);
			tact.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					new ExportDialog().createDialog(getActivity(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Encodes the picked index; e.g. index 3 gives 14, which register
							// later sends as (14 - 8) / 2 = "3".
							activityType = 8 + 2 * which;
							((ActivityLogin) getActivity()).activityType = activityType;
							tact.setText(entries[which]);
						}
					}, entries).show();
				}
			});
			MiButtonFont bcont = (MiButtonFont) rootView.findViewById(R.id.bt_cont);
			bcont.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ActivityLogin activity = (ActivityLogin) getActivity();
					// The server receives the birth date as yyyy-MM-dd; e.g. 5 March 1990 becomes
					// "1990-03-05".
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					// An empty or unparseable entry leaves the previous value, 0 if none was ever
					// set, and the request is still sent.
					try {
						activity.weight = (float) (Float.parseFloat(pe.getText().toString()) / activity.weightUnitFactor);
					} catch (NumberFormatException e) {
					}
					try {
						activity.height = (float) (Float.parseFloat(al.getText().toString()) 
								/ Aplicacion.instance.settings.heightFactor);
					} catch (NumberFormatException e) {
					}
					// action is set before the request so the reply is handled as a registration.
					activity.action = LoginMode.REGISTRANDO;
					activity.showProgress();
					// Gender goes as "0" for male and "1" otherwise; clubName may be null or empty
					// when no club was chosen.
					activity.webClient.register(activity.email, activity.password, activity.name, df.format(new Date(activity.birthDate)),
							activity.male ? "0" : "1", String.valueOf((activity.activityType - 8) / 2),
							String.valueOf(activity.weight), String.valueOf(activity.height), activity.clubName, Locale.getDefault().getLanguage());
				}
			});

			// Weight and height are saved before leaving because showScreen replaces this fragment
			// and its unsaved input.
			MiButtonFont bclub = (MiButtonFont) rootView.findViewById(R.id.bt_club);
			bclub.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ActivityLogin activity = (ActivityLogin) getActivity();

					try {
						activity.weight = (float) (Float.parseFloat(pe.getText().toString()) / activity.weightUnitFactor);
					} catch (NumberFormatException e) {
					}
					try {
						activity.height = (float) (Float.parseFloat(al.getText().toString()) 
								/ Aplicacion.instance.settings.heightFactor);
					} catch (NumberFormatException e) {
					}
					((ActivityLogin) getActivity()).showScreen(PANTALLA_CLUB_LIST);
				}
			});
			// A club chosen earlier is shown on the button.
			if (activity.clubName != null && activity.clubName.length() > 0) {
				bclub.setText(activity.clubName);
			}
			MiButtonFont bvolver = (MiButtonFont) rootView.findViewById(R.id.bt_volver);
			// Returns to the registration form, which refills from the activity fields.
			bvolver.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((ActivityLogin) getActivity()).showScreen(PANTALLA_INICIAL_RECORDAR);
				}
			});

			return rootView;
		}
	}

	/**
	 * Login screen, which also offers password recovery for the chosen email.
	 */
	public static class EmailFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.aw_fragment_login4, container, false);
			AccountManager manager = AccountManager.get(getActivity());
			final Account[] accounts = manager.getAccountsByType("com.google");

			final MiEditTextFont passw = (MiEditTextFont) rootView.findViewById(R.id.et_passw);

			final MiButtonFont emailButton = (MiButtonFont) rootView.findViewById(R.id.bt_email);
			if (accounts == null || accounts.length == 0) Aplicacion.instance.showToast(R.string.aw_cuenta_google, Toast.LENGTH_LONG);
			else if (accounts.length == 1) {
				emailButton.setText(accounts[0].name);
				emailButton.setClickable(false);
			} else {
				emailButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						final String[] names = new String[accounts.length];
						for (int i = 0; i < accounts.length; i++) {
							names[i] = accounts[i].name;
						}
						new ExportDialog().createDialog(getActivity(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = names[which];
								if (name != null) emailButton.setText(name);
							}
						}, names).show();
					}
				});
			}

			MiButtonFont bcont = (MiButtonFont) rootView.findViewById(R.id.bt_aceptar);
			bcont.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ActivityLogin activity = (ActivityLogin) getActivity();
					activity.email = emailButton.getText().toString();
					activity.password = passw.getText().toString();
					// Validation mirrors the registration form but covers only the email and
					// password.
					if (!activity.email.contains("@")) {
						Aplicacion.instance.showToast(R.string.error_email, Toast.LENGTH_LONG);
						return;
					}
					if (activity.password.length() == 0) {
						Aplicacion.instance.showToast(R.string.error_noempty, Toast.LENGTH_LONG);
						return;
					}
					if (activity.password.contains("|")) {
						Aplicacion.instance.showToast(R.string.error_invalid_char, Toast.LENGTH_LONG);
						return;
					}
					// The field is cleared once input passes the checks; the password stays in
					// activity.password and is stored with the profile on success.
					passw.setText("");
					activity.action = LoginMode.LOGIN;
					activity.showProgress();
					activity.webClient.login(activity.email, activity.password, "", Locale.getDefault().getLanguage());
				}
			});
			MiButtonFont bvolver = (MiButtonFont) rootView.findViewById(R.id.bt_volver);
			bvolver.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((ActivityLogin) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			});
			MiButtonFont brecpass = (MiButtonFont) rootView.findViewById(R.id.bt_rec_passw);
			brecpass.setOnClickListener(new OnClickListener() {

				// Recovery sends only the email, with none of the login checks applied.
				public void onClick(View v) {
					ActivityLogin activity = (ActivityLogin) getActivity();
					activity.email = emailButton.getText().toString();
					activity.action = LoginMode.REMEMBERPASS;
					activity.showProgress();
					activity.webClient.recoverPassword(activity.email, "", Locale.getDefault().getLanguage());
				}
			});
			return rootView;
		}

	}

	/**
	 * Its only button finishes the activity.
	 */
	public static class WelcomeFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.aw_fragment_login5, container, false);
			MiButtonFont offline = (MiButtonFont) v.findViewById(R.id.bt_aceptar);
			offline.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					((ActivityLogin) getActivity()).finish();
				}
			});
			return v;
		}
	}

	/**
	 * Club choice step. selectedClub holds the tapped club's name until Continue and lives only as
	 * long as this fragment.
	 */
	public static class ClubListFragment extends Fragment {
		String	selectedClub;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.aw_fragment_login6, container, false);
			final ListView clubs = (ListView) v.findViewById(R.id.ll_clubs);
			final ActivityLogin activity = (ActivityLogin) getActivity();

			// Rows come from the featured club list; getItem and getItemId both return the
			// position.
			class ClubAdapter extends BaseAdapter {
				View.OnClickListener	onItemCkickListener	= new View.OnClickListener() {

																// Backgrounds are reset only after a first selection
																// or when a club was stored earlier, since otherwise
																// every row already has the unselected background.
																// Only visible children are reset; recycled rows get
																// their background again in getView.
																@Override
																public void onClick(View v) {
																	// Backgrounds are reset only after a first
																	// selection or when a club was stored earlier, since
																	// otherwise every row already has the unselected
																	// background. Only visible children
																	// are reset; recycled rows get their background
																	// again in getView.
																	if (selectedClub != null || activity.clubName != null) {
																		for (int i = 0; i < clubs.getChildCount(); i++) {
																			clubs.getChildAt(i).setBackgroundResource(R.drawable.fondo_boton_azul_aw);
																		}
																	}
																	v.setBackgroundResource(R.drawable.fondo_boton_verde_aw);
																	selectedClub = (String) v.getTag();
																}
															};
				ArrayList<ClubDirectory.Club>			clubList;

				public ClubAdapter() {
					clubList = ClubDirectory.getFeaturedClubs();
				}

				@Override
				public int getCount() {
					return clubList.size();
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
					MiButtonFont b;
					// convertView is reused when given, and its background is reset below, so a
					// recycled row never keeps a stale highlight.
					if (convertView == null) b = (MiButtonFont) getActivity().getLayoutInflater().inflate(R.layout.aw_item_clubs, null);
					else b = (MiButtonFont) convertView;
					ClubDirectory.Club c = clubList.get(position);
					b.setText(c.name);
					b.setCompoundDrawablesWithIntrinsicBounds(c.logoId, 0, 0, 0);
					b.setOnClickListener(onItemCkickListener);
					// The tag carries the club name read by the click listener.
					b.setTag(c.name);
					// A selection made on this screen wins; without one, the club stored on the
					// activity is highlighted.
					if (selectedClub != null ? selectedClub.equals(c.name) : (activity.clubName!=null && activity.clubName.equals(c.name))) b.setBackgroundResource(R.drawable.fondo_boton_verde_aw);
					else b.setBackgroundResource(R.drawable.fondo_boton_azul_aw);
					return b;
				}

			}
			ClubAdapter adapter = new ClubAdapter();
			clubs.setAdapter(adapter);

			MiButtonFont volver = (MiButtonFont) v.findViewById(R.id.bt_volver);
			volver.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ActivityLogin activity = (ActivityLogin) getActivity();
					// Leaving clears clubName, so a following registration is sent without a club.
					activity.clubName="";
					if (activity.startScreen==PANTALLA_INICIAL) activity.showScreen(PANTALLA_FORMULARIO);
					else activity.finish();
				}
			});
			MiButtonFont cont = (MiButtonFont) v.findViewById(R.id.bt_cont);
			cont.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Continue with nothing selected does nothing.
					if (selectedClub != null) {
						ActivityLogin activity = (ActivityLogin) getActivity();
						activity.clubName = ClubDirectory.clubs.get(selectedClub).name;
						// In the full registration flow the club is sent later with register.
						// Otherwise an existing user subscribes now using the credentials in the
						// stored settings, which must therefore exist.
						if (activity.startScreen==PANTALLA_INICIAL) activity.showScreen(PANTALLA_FORMULARIO);
						else {
							activity.action=LoginMode.CLUB;
							activity.showProgress();
							activity.webClient.subscribeClub(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, Locale.getDefault().getLanguage(), activity.clubName);
						}

					}
				}
			});
			return v;
		}

		
	}
	/**
	 * Shown after a successful registration. It moves to the end screen only in the full flow with
	 * a club chosen, and finishes otherwise.
	 */
	public static class ClubConfirmFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.aw_fragment_login7, container, false);
			MiButtonFont cont = (MiButtonFont) v.findViewById(R.id.bt_aceptar);
			cont.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ActivityLogin activity =(ActivityLogin) getActivity();
					if (activity.startScreen==PANTALLA_INICIAL 
							&&  activity.clubName!=null 
							&& activity.clubName.length()>0) activity.showScreen(PANTALLA_END); //paso 8
					else activity.finish();
				}
			});
			return v;
		}
	}
	/**
	 * Last screen; both branches of its button finish the activity.
	 */
	public static class FinishFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.aw_fragment_login8, container, false);
			MiButtonFont cont = (MiButtonFont) v.findViewById(R.id.bt_aceptar);
			cont.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					ActivityLogin activity=(ActivityLogin)getActivity();
					if (activity.startScreen==PANTALLA_INICIAL) activity.finish();
					else  activity.finish();

				}
			});
			return v;
		}
	}
}
