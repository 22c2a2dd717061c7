/*
 * Shows the logged-in user's tracking profile and lets the user edit it, change the password,
 * delete the account or manage club membership. loadProfile copies the stored values from
 * Aplicacion.instance.multitrackSettings into working fields and views. Each picker dialog edits
 * one field and sets profileChanged, and back or home then sends the whole profile through
 * TrackApiClient. Every server call first sets pendingAction and shows a progress dialog.
 * ProfileHandler parses the reply, uses pendingAction to choose which settings to rebuild and
 * save, resets the action to NONE and reloads the views.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.TrackingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.AlertPlayer;
import unnamed.ByteCodec;
import unnamed.ConfirmDialog;
import unnamed.CustomDialogFragment;
import unnamed.ExportDialog;
import unnamed.IconHelper;
import unnamed.MapMarker;
import unnamed.MediaAttachment;
import unnamed.MultitrackSettings;
import unnamed.Prefs;
import unnamed.TrackApiClient;
import unnamed.UserProfileParser;
import unnamed.ViewCleaner;
import unnamed.ViewHelper;

/**
 * An edit made here is written to the stored settings only after the server accepts it, so the
 * screen and the stored profile can differ while a request is in flight.
 */
public class ActivityMiPerfil extends SherlockFragmentActivity {
	/**
	 * Built with responseHandler, so replies to every request arrive as messages on
	 * ProfileHandler.
	 */
	private TrackApiClient serverClient;
	private UserProfileParser responseParser;
	private TextView mailText;
	private TextView sexText;
	private TextView weightText;
	private TextView subscriptionText;
	private TextView nickText;
	private TextView heightText;
	private ImageView photoView;
	private TextView activityText;
	private String[] activityTypes;
	private TextView birthDateText;
	/**
	 * Created in the constructor, so it already exists when onCreate passes it to the server
	 * client.
	 */
	private ProfileHandler responseHandler;
	private Dialog currentDialog;
	/**
	 * Holds the requested password between the change-password dialog and a successful reply, when
	 * the handler stores it.
	 */
	private String newPassword;
	private String nick;
	private float weight;
	private float height;
	private long birthDate;
	private int genderIndex;
	/**
	 * Activity codes are even numbers starting at 8. The list index is (code-8)/2, so code 12 maps
	 * to index 2.
	 */
	private int activityType;
	private String weightUnits;
	/**
	 * The multiplier from kilograms to the display unit: 1 for kg, otherwise the kg-to-pound
	 * factor. The weight field itself is in kilograms.
	 */
	private double weightFactor;
	private String photoPath;
	private String email;
	private String password;
	/**
	 * Set by any picker that actually changes a value. While it is true, back and home save the
	 * profile instead of leaving.
	 */
	private boolean profileChanged;
	/**
	 * Records which request the next server reply answers. NONE means no request is pending.
	 */
	enum ProfileAction{NONE, BORRANDO, CHANGEPASS, RESENDCONFIRM, MODIFICANDO, BORRANDO_CLUB};
	private ProfileAction pendingAction;
	/**
	 * Request code for the subscription screen. The image picker uses the literal code 2.
	 */
	private final int SUBSCRIPTION_REQUEST = 333;
	private final static int DIALOG_DELETE_CLUB = 112;
	private final static int DIALOG_DELETE_USER = 111;
	/**
	 * Ids passed to showDialog. Id 0 is used for the connection-error dialog.
	 */
	private final static int DIALOG_CHANGE_PASS = 111111;
	private final static int DIALOG_OPTIONS = 10101;
	/**
	 * Kept so the reply handler can show or hide menu group 1.
	 */
	private Menu optionsMenu;
	private SharedPreferences prefs;
	/**
	 * dateFormat is the on-screen birth-date format. isoDateFormat is the format sent to the
	 * server.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	private SimpleDateFormat isoDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private ProgressDialog progressDialog;
	
	public ActivityMiPerfil() {
		super();
		responseHandler=new ProfileHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that it applies to the inflated layout.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		
		// check credentials
		if (!Aplicacion.instance.hasCredentials()){
			startActivity(new Intent(this, ActivityLogin.class));
			finish();
		} else {
			// get prefs
			prefs = Prefs.getPreferences();
			Aplicacion.instance.applyLocale();
			// set layout
			setContentView(R.layout.main_perfil);		
			
			// setting actionBar And options
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			((TextView) findViewById(R.id.Tv_visor)).setText(R.string.aw_perfil);
			
			// init server client
			serverClient=new TrackApiClient(responseHandler);
			try {
				// If the parser cannot be constructed, replies cannot be read, so the activity
				// closes before any view is set up.
				responseParser=new UserProfileParser();
			} catch (Exception e) {
				finish();
				return;
			}
			
			pendingAction=ProfileAction.NONE;
			initViews();
			
			// loadProfile fills email and password from the stored settings. If either is empty,
			// the screen has nothing to act on and closes.
			loadProfile();
			if (email==null || email.length()==0 || password==null ||  password.length()==0){
				finish();
				return;
			}
		}
	}
	
	@Override
	public void onDestroy(){
		// Walks the content view tree before the activity is torn down.
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}
	
	private void initViews(){
		mailText = (TextView) findViewById(R.id.Tv_mail);
		
		sexText = (TextView) findViewById(R.id.Tv_sexo);
		// Each row opens its picker seeded with the current working value, not the stored one, so
		// unsaved edits carry over.
		findViewById(R.id.ll_sexo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGenderPicker(genderIndex);
				
			}
		});
		
		weightText = (TextView) findViewById(R.id.Tv_peso);
		findViewById(R.id.ll_peso).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWeightPicker(weight);
			}
		});
		
		birthDateText = (TextView) findViewById(R.id.Tv_fecha);
		findViewById(R.id.ll_fecha).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBirthDatePicker(birthDate);
			}
		});
		
		heightText = (TextView) findViewById(R.id.Tv_altura);
		findViewById(R.id.ll_altura).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHeightPicker(height);
			}
		});
		
		nickText =(TextView) findViewById(R.id.nick);
		nickText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNickPicker(nick);
			}
		});
		
		subscriptionText = (TextView) findViewById(R.id.tv_subsc);
		// Opens the subscription screen for a result. onActivityResult refreshes the status text
		// when it returns.
		findViewById(R.id.ll_suscpr).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent actSub=new Intent(ActivityMiPerfil.this, ActivityGp.class);
				startActivityForResult(actSub, SUBSCRIPTION_REQUEST);
			}
		});
		
		// Loaded before loadProfile and the activity-row listener, because both index into it.
		activityTypes=getResources().getStringArray(R.array.entries_aw_tipos_actividad);
		
		activityText = (TextView) findViewById(R.id.Tv_actividad);
		findViewById(R.id.ll_actividad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExportDialog exportDialog=new ExportDialog();
				exportDialog.createDialog(ActivityMiPerfil.this, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// activity type codes are 8, 10, 12...
						int newActType=8+which*2;
						// Choosing the current entry again leaves profileChanged untouched.
						if (activityType!=newActType){
							activityType=newActType;
							ActivityMiPerfil.this.activityText.setText(activityTypes[which]);
							profileChanged=true;
						}
					}
		        }, activityTypes).show();
				
			}
		});
		
		photoView = (ImageView) findViewById(R.id.Foto);
		photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openImagePicker();
			}
		});
		
	}

	
	/**
	 * Runs from onCreate and again at the end of every parsed reply, so the views show the stored
	 * settings after each server action.
	 */
	private void loadProfile(){
		SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
		// e mail
		email=Aplicacion.instance.multitrackSettings.user;
		mailText.setText(email);
		
		// nick
		nick=Aplicacion.instance.multitrackSettings.nick;
		// An empty nick shows the placeholder name string.
		nickText.setText(nick.length()>0?nick:getString(R.string.aw_nombre));
		
		//sexo
		genderIndex=Aplicacion.instance.multitrackSettings.male?0:1;		
    	sexText.setText(getResources().getStringArray(R.array.entries_list_sexo)[genderIndex]);

    	// peso
    	weightUnits=" "+prefs.getString("peso_units", "kg");
    	// Example: 70 kg in pounds is 70*2.2046…=154.32, plus 0.5 and truncated gives 154.
    	weightFactor=(" kg".equals(weightUnits)?1:2.2046226703567156d);
    	weight=Aplicacion.instance.multitrackSettings.weight;
		weightText.setText(String.valueOf((int) ((weight*weightFactor)+0.5))+weightUnits);
		// password
		password=Aplicacion.instance.multitrackSettings.password;
		
		height=Aplicacion.instance.multitrackSettings.height;
		// Height is kept in the settings' base unit and converted for display with the app-wide
		// height factor and unit.
		heightText.setText(String.valueOf((int) ((height*Aplicacion.instance.settings.heightFactor)+0.5))+Aplicacion.instance.settings.heightUnit);
		
		// birthDate
		birthDate=Aplicacion.instance.multitrackSettings.birthDate.getTime();

		// A birth date of 0 means unset, and the text keeps its layout default.
		if (birthDate!=0)birthDateText.setText(sdf.format(new Date(birthDate)));

		activityType=Aplicacion.instance.multitrackSettings.activity;
		// Converts the stored code to a list index, for example code 10 to index 1.
		int tipoIndex=(activityType-8)/2;
		activityText.setText(activityTypes[tipoIndex]);
		photoPath=Aplicacion.instance.multitrackSettings.url;
		// The thumbnail is loaded only when the file still exists. It is sized to 82
		// density-scaled pixels square.
		if (photoPath!=null && new File(photoPath).exists()){
			photoView.setImageBitmap(MediaAttachment.loadThumbnail(photoPath, 82f*Aplicacion.instance.settings.density, 82f*Aplicacion.instance.settings.density));
		}
		
		updateSubscriptionStatus();
	}
	
	/**
	 * subscriptionMillis is treated as the start of a one-year subscription. 365*24*3600 is
	 * computed as int (31,536,000), then multiplied by 1000l as long, giving 31,536,000,000 ms.
	 */
	private void updateSubscriptionStatus(){
		// subscription
		if (Aplicacion.instance.multitrackSettings.subscriptionMillis>0){
			// subscription present
    		if (System.currentTimeMillis()-Aplicacion.instance.multitrackSettings.subscriptionMillis>365*24*3600*1000l){
    			// expired
    			subscriptionText.setText(getString(R.string.aw_no_subs));
    		} else {
    			// running
    			subscriptionText.setText(R.string.aw_subs_ok);
    		}
    	} else {
    		// no subscription
    		subscriptionText.setText(getString(R.string.aw_no_subs));
    	}
	}
	
	
	/**
	 * Age is the difference in years, less one if the day of the year of the birth date has not
	 * yet been reached. Example: born on day 200 of 1990, checked on day 100 of 2024, gives
	 * 34-1=33. Nothing is logged while birthDate is 0.
	 */
	private void logUserAgeAndSex(){
		// log user's age and gender
    	if (birthDate!=0){
	    	Calendar now = Calendar.getInstance();
	    	Calendar user = Calendar.getInstance();
	    	user.setTime(new Date(birthDate));
	    	int age=now.get(Calendar.YEAR)-user.get(Calendar.YEAR);
	    	if (now.get(Calendar.DAY_OF_YEAR)<user.get(Calendar.DAY_OF_YEAR))age--;
	    	
	    	Map<String, String> params = new HashMap<String, String>(1);
			params.put("param_edad_user", String.valueOf(age));			
			FlurryAgent.logEvent("ev_edad_user", params);
			
			Map<String, String> params2 = new HashMap<String, String>(1);
			params2.put("param_sexo_user", genderIndex==0?"M":"F");
			FlurryAgent.logEvent("ev_sexo_user", params2);
    	}
	}
	
	private void showProgress(){
		// The dialog is indeterminate and cancelable. Cancelling it aborts the request, shows a
		// toast and closes the screen.
		progressDialog=ProgressDialog.show(this, null,  getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
				serverClient.cancel();
				finish();
			}
		});
	}

	/**
	 * The result arrives in onActivityResult under request code 2. EXTRA_LOCAL_ONLY asks for
	 * images already on the device.
	 */
	private void openImagePicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 2);
    }
	
	/**
	 * The confirmed date becomes local midnight of the chosen day.
	 */
	private void showBirthDatePicker(final long birthDateMillis){
		final CustomDialogFragment dialog=CustomDialogFragment.newInstance(R.layout.wpt_tipos_creator_fecha, true, true, true);
		dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
			@Override
			public void onPrimaryClick(){
				DatePicker datePicker = (DatePicker) dialog.findView(R.id.fecha);
				try {
		        	Calendar cal=Calendar.getInstance();
		        	// clear() zeroes the time fields taken from getInstance. Without it the millis
		        	// would include the current time, and confirming an unchanged date would still
		        	// look like a change.
		        	cal.clear();
		        	cal.set(Calendar.DAY_OF_MONTH,datePicker.getDayOfMonth());
		        	cal.set(Calendar.MONTH, datePicker.getMonth());
		        	cal.set(Calendar.YEAR, datePicker.getYear());
		        	long fecha=cal.getTimeInMillis();
		        
					// update info
					if (birthDate!=fecha){
						profileChanged=true;
						birthDate=fecha;
						// The date is redrawn only when it differs from the current value.
						if (birthDate!=0)birthDateText.setText(dateFormat.format(new Date(birthDate)));
					}
		        } catch (Exception ignore) {}
			}
		});
		dialog.setViewListener(new CustomDialogFragment.ViewListener() {
			
			@Override
			public void onContentReady(View view) {				
				DatePicker datePicker = (DatePicker) view.findViewById(R.id.fecha);
				// An unset date leaves the picker at its default date.
				if (birthDateMillis >0){
					Calendar cal=Calendar.getInstance();
					cal.clear();
					cal.setTimeInMillis(birthDateMillis);
					datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
				}
				// On API 11 and later the picker is shown without its calendar view.
				if (Aplicacion.instance.settings.sdkVersion>=11) {
					ViewHelper.setCalendarShown(datePicker, false);
				}
			}
		});
		dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
	}	
	
	/**
	 * Input is read in the display unit and divided by weightFactor back to kilograms. Empty or
	 * non-numeric text throws and is ignored, and values of zero or less are dropped.
	 */
	private void showWeightPicker(final float weightInKg){
		final CustomDialogFragment dialog=CustomDialogFragment.newInstance(R.layout.wpt_tipos_creator_peso, true, true, true);
		dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
			@Override
			public void onPrimaryClick(){				
				EditText pesoEt = (EditText) dialog.findView(R.id.peso);
				try {
					// Example: entering 154 with pounds gives 154/2.2046…≈69.85 kg.
					float weightTmp=(float) (Float.parseFloat(pesoEt.getText().toString())/weightFactor);
					// update info
					if (weightTmp>0 && weight!=weightTmp){
						weight=weightTmp;
						profileChanged=true;
						if (weight >0)weightText.setText(String.valueOf((int) ((weight*weightFactor)+0.5))+weightUnits);
					}
				} catch (NumberFormatException e) {}
			}
		});
		dialog.setViewListener(new CustomDialogFragment.ViewListener() {
			@Override
			public void onContentReady(View view) {
				EditText pesoEt = (EditText) view.findViewById(R.id.peso);
				// An existing weight is shown rounded in the display unit. Otherwise only a hint
				// naming the unit is set.
				if (weightInKg>0)pesoEt.setText(String.valueOf(String.valueOf((int) ((weightInKg*weightFactor)+0.5))));
				else pesoEt.setHint(getString(R.string.peso)+"  ("+weightUnits+" )");
			}
		});
		dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
	}	
	
	/**
	 * Any text is accepted, including an empty one, which then displays the placeholder.
	 */
	private void showNickPicker(final String nickIn){
		final CustomDialogFragment dialog=CustomDialogFragment.newInstance(R.layout.wpt_tipos_creator_nick, true, true, true);
		dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
			@Override
			public void onPrimaryClick(){
				EditText tmp = (EditText) dialog.findView(R.id.nick);
				String tmp2=tmp.getText().toString();
				// update info
				if (!nick.equals(tmp2)){
					profileChanged=true;
					nick=tmp2;
					nickText.setText(tmp2.length()>0?tmp2:getString(R.string.aw_nombre));
				}
			}
		});
		dialog.setViewListener(new CustomDialogFragment.ViewListener() {
			@Override
			public void onContentReady(View view) {
				((EditText) view.findViewById(R.id.nick)).setText(nickIn);
			}
		});
		dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
	}
	
	/**
	 * Works like the weight picker, dividing by the app's height factor to get back to the base
	 * unit.
	 */
	private void showHeightPicker(final float heightInM){
		final CustomDialogFragment dialog=CustomDialogFragment.newInstance(R.layout.wpt_tipos_creator_altura, true, true, true);
		dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
			@Override
			public void onPrimaryClick(){				
				EditText pesoEt = (EditText) dialog.findView(R.id.altura);
				try {
					float val=(float) (Float.parseFloat(pesoEt.getText().toString())/Aplicacion.instance.settings.heightFactor);
					// update info
					if (val>0 && height!=val){
						profileChanged=true;
						height=val;
						heightText.setText(String.valueOf((int) ((height*Aplicacion.instance.settings.heightFactor)+0.5))+Aplicacion.instance.settings.heightUnit);
					}
				} catch (NumberFormatException e) {}
			}
		});
		dialog.setViewListener(new CustomDialogFragment.ViewListener() {
			@Override
			public void onContentReady(View view) {
				EditText pesoEt = (EditText) view.findViewById(R.id.altura);
				if (heightInM>0)pesoEt.setText(String.valueOf(String.valueOf((int) ((heightInM*Aplicacion.instance.settings.heightFactor)+0.5))));
				else pesoEt.setHint(getString(R.string.altura)+"  ("+Aplicacion.instance.settings.heightUnit+" )");
			}
		});
		dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
	}
	
	/**
	 * The spinner position becomes genderIndex directly, so it must follow the entries_list_sexo
	 * order.
	 */
	private void showGenderPicker(final int genderIndexIn){
		final CustomDialogFragment dialog=CustomDialogFragment.newInstance(R.layout.wpt_tipos_creator_sexo, true, true, true);
		dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
			@Override
			public void onPrimaryClick(){				
				Spinner sexoSp = (Spinner) dialog.findView(R.id.sexo);
				int genderIndexTmp=sexoSp.getSelectedItemPosition();
				// update info
				if (genderIndex!=genderIndexTmp){
					genderIndex=genderIndexTmp;
					profileChanged=true;
					sexText.setText(getResources().getStringArray(R.array.entries_list_sexo)[genderIndexTmp]);
				}
			}
		});
		dialog.setViewListener(new CustomDialogFragment.ViewListener() {
			@Override
			public void onContentReady(View view) {
				((Spinner) view.findViewById(R.id.sexo)).setSelection(genderIndexIn);
			}
		});
		dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With unsaved changes, back starts a save and the screen stays open. A successful save
		// clears profileChanged, so the next back press leaves. A failed save keeps the flag set.
		if (keyCode == KeyEvent.KEYCODE_BACK && profileChanged){
			// save the modified profile
			saveProfile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * pendingAction is set before the request so the handler knows how to apply the reply.
	 */
	private void saveProfile(){
		pendingAction=ProfileAction.MODIFICANDO;
		showProgress();
		String photoBase64=null;
		if (photoPath!=null && new File(photoPath).exists()){
			// draw the photo view into a bitmap
			Bitmap bitmap = Bitmap.createBitmap((int) (82f*Aplicacion.instance.settings.density), (int) (82f*Aplicacion.instance.settings.density), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			photoView.draw(canvas);
			// encode thumbnail as JPEG
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			photoBase64=ByteCodec.encode(baos.toByteArray());
		}
		// The credentials come from the stored settings. Gender is sent as its index, activity as
		// its list index, weight in kg and height in the base unit as float strings, and the birth
		// date as yyyy-MM-dd.
		serverClient.changeProfile(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, nick, String.valueOf(genderIndex), isoDateFormat.format(new Date(birthDate)), String.valueOf(weight), String.valueOf(height), String.valueOf((activityType-8)/2), photoBase64, Locale.getDefault().getLanguage());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result of the image picker started in openImagePicker.
		case 2:
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String scheme = uri.getScheme();
                String photoPathTmp=null;
                // A content URI is resolved to a file path through the media DATA column. A file
                // URI already contains the path. Any other scheme, an empty cursor or a failed
                // query yields null.
                if("content".equals(scheme)){
                    Cursor cursor = null;
                    try{
                    	cursor = getContentResolver().query(data.getData(), new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    	if (cursor != null && cursor.getCount()>0){
                    		cursor.moveToFirst();
                    		photoPathTmp = cursor.getString(0);
                    	} else {
                    		photoPathTmp=null;
                    	}
                    } catch (Exception axe) {
                    	photoPathTmp=null;
                    } finally {
                    	// The cursor is closed in every case, including after an exception.
                    	if (cursor != null) cursor.close();
                    }
                } else if ("file".equals(scheme)){
                	photoPathTmp = uri.getPath();
                }
                // photoPath is overwritten even when resolution fails. A null result clears it
                // without marking the profile changed.
                photoPath=photoPathTmp;
                if (photoPath!=null){
                	profileChanged=true;
                	// A resolved path marks a change even if the file is missing. In that case no
                	// thumbnail is shown here, and saveProfile sends no photo.
                	if (new File(photoPath).exists()){
                		photoView.setImageBitmap(MediaAttachment.loadThumbnail(photoPath, 82f*Aplicacion.instance.settings.density, 82f*Aplicacion.instance.settings.density));
                	}
                }
            }
            break;
        // The status is re-read whatever result the subscription screen returned.
        case SUBSCRIPTION_REQUEST:
        	updateSubscriptionStatus();
        	break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		optionsMenu=menu;
		// The single settings icon uses group and item id 1. onOptionsItemSelected opens the
		// options dialog for id 1, and the handler toggles group 1's visibility.
		int groupId = 1;
		
    	// Configuracion
    	MenuItem item = menu.addSubMenu(groupId, groupId, 0, "").getItem();
    	item.setIcon(R.drawable.aw_boton_configuracion);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean eventConsumed=false;
		final int itemId = item.getItemId();
		// A short vibration on every menu selection, when the setting is on.
		if (Aplicacion.instance.settings.vibrateOnTouch) AlertPlayer.vibrateShort();
		switch(itemId) {
		case android.R.id.home:
			// Home mirrors the back key: save when there are edits, otherwise close.
			if (profileChanged) {
				// save the modified profile
				saveProfile();
			}else finish();
			return true;
		case 1:
			this.showDialog(DIALOG_OPTIONS);			
			return true;
		// Id 2 is consumed with no action.
		case 2:
			return true;
		}
		return eventConsumed;
	}
	
	@Override
	protected void onPause() {
		// Dismisses the last dialog recorded by onPrepareDialog, ignoring any failure. The
		// analytics session ends here, paired with the start in onResume.
		if (currentDialog!=null && currentDialog.isShowing()) {	
			try {
				currentDialog.dismiss();
			} catch (Exception e) {}
		}
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Remembered so that onPause can dismiss it.
		currentDialog=dialog;
	}
	
	private void dismissProgress(){
		// Failures are swallowed, for example when no progress dialog was ever shown and the field
		// is still null.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 and most other ids show a fragment dialog as a side effect and return null. Only
		// DIALOG_OPTIONS returns a Dialog.
		if (id==0){
			// error dialog
			ConfirmDialog dialog=ConfirmDialog.newInstance(getString(R.string.error_conecting), false);
			dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		}
		else if (id==DIALOG_OPTIONS){
			ExportDialog exportDialog=new ExportDialog();
    		return exportDialog.createDialog(this, new DialogInterface.OnClickListener(){
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	// which follows the order of R.array.opts_delete: 0 delete account, 1 change
                	// password, 2 resend confirmation, 3 club.
                	switch (which){
                	case 0: showDialog(DIALOG_DELETE_USER);break;
                	case 1:showDialog(DIALOG_CHANGE_PASS);break;
                	case 2:
                		// Resending uses the local email and password, then waits for the reply
                		// like the other actions.
                		pendingAction=ProfileAction.RESENDCONFIRM;
                		showProgress();
                		serverClient.resendConfirmation(email, password, Locale.getDefault().getLanguage());
                		break;
                	case 3:
                		// Without a club, the login screen opens with extra "pantalla" set to 6.
                		// With a club, removal must be confirmed first.
                		if (Aplicacion.instance.multitrackSettings.club==null){
                			Intent login=new Intent(ActivityMiPerfil.this, ActivityLogin.class);
                			login.putExtra("pantalla", 6);
        					startActivity(login);
                		}
                		else showDialog(DIALOG_DELETE_CLUB);
                		break;
                	}
                }
            }, R.array.opts_delete);
    	}
		else if (id==DIALOG_CHANGE_PASS){
			// Reuses the registration layout. Nick and email are filled in and locked, and the
			// new-password field is made visible.
			final CustomDialogFragment dialogFragment=CustomDialogFragment.newInstance(R.layout.dialog_multitrack_register, true, true, true);
			dialogFragment.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
				@Override
				public void onPrimaryClick(){
					EditText etCurrentPass=(EditText) dialogFragment.findView(R.id.Et_pass);
					EditText etPass=(EditText) dialogFragment.findView(R.id.Et_pass_retry);
					EditText etNoPass=(EditText) dialogFragment.findView(R.id.Et_new_pass);
					String confPass=etPass.getText().toString();
					String currentPass=etCurrentPass.getText().toString();
					String newPass=etNoPass.getText().toString();
					// Checks run in order: new or current password empty, a '|' in either one,
					// then new and confirmation mismatch. Each failure shows a toast and sends
					// nothing.
					if (newPass.length()==0 || currentPass.length()==0){
						Aplicacion.instance.showToast(R.string.error_noempty, Toast.LENGTH_LONG);
						return;
					}
					if (newPass.contains("|") || currentPass.contains("|")){
						Aplicacion.instance.showToast(R.string.error_invalid_char, Toast.LENGTH_LONG);
						return;
					}
					if (!newPass.equals(confPass)){
						Aplicacion.instance.showToast(R.string.error_pass, Toast.LENGTH_LONG);
						return;
					}
					// Kept until the server confirms. The handler then copies it into the local
					// password and the stored settings.
					newPassword=newPass;
					pendingAction=ProfileAction.CHANGEPASS;
					showProgress();
					// do action
					serverClient.changePassword(email, currentPass, newPassword, Locale.getDefault().getLanguage());
				}
			});
			dialogFragment.setViewListener(new CustomDialogFragment.ViewListener() {
				@Override
				public void onContentReady(View view) {
					((EditText) view.findViewById(R.id.Et_nick)).setText(nick);
					((EditText) view.findViewById(R.id.Et_nick)).setFocusable(false);
					((EditText) view.findViewById(R.id.Et_email)).setText(email);
					((EditText) view.findViewById(R.id.Et_email)).setFocusable(false);
					((EditText) view.findViewById(R.id.Et_email)).setEnabled(false);
					((EditText) view.findViewById(R.id.Et_new_pass)).setVisibility(View.VISIBLE);
				}
			});
			dialogFragment.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		} else if (id==DIALOG_DELETE_USER){
			final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_user_multi), true);
			confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// Sent with the local credentials. Success or error code 22 or 23 wipes local
					// user data and closes the screen.
					pendingAction=ProfileAction.BORRANDO;
					showProgress();
					// do action
					serverClient.deleteAccount(email, password, Locale.getDefault().getLanguage());
				}
			});
			confirmDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		}else if (id==DIALOG_DELETE_CLUB){
			final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_club), true);
			confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// Success or error code 28 clears the stored club.
					pendingAction=ProfileAction.BORRANDO_CLUB;
					showProgress();
					// do action
					serverClient.unsubscribeClub(email, password, Locale.getDefault().getLanguage());
				}
			});
			confirmDialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the club logo, which can change after a club action. The analytics session
		// then starts with location reporting off, a 180-second continuation window and crash
		// capture off.
		IconHelper.setCurrentIcon((ImageView) findViewById(R.id.im_logo_club));
		// set flurry
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(180000l);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * Holds the activity weakly, so a late reply does not keep a destroyed activity alive. Replies
	 * that arrive while it is finishing are ignored.
	 */
	static class ProfileHandler extends Handler{
		
		private final WeakReference<ActivityMiPerfil> activityRef;

		public ProfileHandler(ActivityMiPerfil act) {
			activityRef=new WeakReference<ActivityMiPerfil>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityMiPerfil actRef = activityRef.get();
			if (actRef!=null && !actRef.isFinishing()){
				Bundle data=msg.getData();
				// The reply text is read from the "RESPONSE" extra. A parse exception or null
				// result counts as a connection failure.
				String response=data.getString("RESPONSE");
				boolean success=true;
				UserProfileParser.UserProfileResult result=null;
				try {
					result = actRef.responseParser.parse(response);
				} catch (Exception e) {
					success=false;
				}
				// The progress dialog closes before any branch, so every reply ends the wait.
				actRef.dismissProgress();
				// On failure the client is cancelled, the error dialog is shown and the pending
				// action is dropped.
				if (!success || result==null){
					actRef.serverClient.cancel();
					actRef.showDialog(0);
					
					actRef.pendingAction=ProfileAction.NONE;
				} else {
					if (result.error>0){
						// While deleting, error 22 or 23 is handled exactly like a successful
						// deletion: fields cleared, stored settings reset to blanks with activity
						// 8, both saved user lists emptied, then finish.
						if (actRef.pendingAction==ProfileAction.BORRANDO && (result.error==23 || result.error==22)){
							actRef.email=null;
							actRef.nick=null;
							actRef.password=null;
							actRef.photoPath=null;
							actRef.weight=0f;
							actRef.height=0f;
							actRef.birthDate=0l;
							actRef.logUserAgeAndSex();
							// reset stored user data
							MultitrackSettings newSettings=new MultitrackSettings("", "", "", "", new Date(), true, 0f, 0f, 8, null, false, 0l, 0l);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							TrackingService.saveUsers(new ArrayList<MapMarker>(0), false);
							TrackingService.saveUsers(new ArrayList<MapMarker>(0), true);
							Aplicacion.instance.showToast(R.string.delete_user, Toast.LENGTH_LONG);
							actRef.finish();
						} else if (actRef.pendingAction==ProfileAction.BORRANDO_CLUB && result.error==28){
							MultitrackSettings newSettings=new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, Aplicacion.instance.multitrackSettings.nick, Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.multitrackSettings.birthDate, Aplicacion.instance.multitrackSettings.male, Aplicacion.instance.multitrackSettings.weight, Aplicacion.instance.multitrackSettings.height, Aplicacion.instance.multitrackSettings.activity, null, Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							IconHelper.setCurrentIcon((ImageView) actRef.findViewById(R.id.im_logo_club));
							Aplicacion.instance.showToast(R.string.aw_aviso_registro6, Toast.LENGTH_LONG);
						}
						else {
							// Other codes pick a message from mt_errors by index. Codes beyond the
							// array show nothing.
							String[] errors=actRef.getResources().getStringArray(R.array.mt_errors);
							if (result.error<errors.length){
								Aplicacion.instance.showToast(errors[result.error], Toast.LENGTH_LONG);
							}
						}
						actRef.pendingAction=ProfileAction.NONE;
					} else {
						// success
						if (actRef.pendingAction==ProfileAction.BORRANDO){
							actRef.email=null;
							actRef.nick=null;
							actRef.password=null;
							actRef.photoPath=null;
							actRef.weight=0f;
							actRef.height=0f;
							actRef.birthDate=0l;
							actRef.logUserAgeAndSex();
							// reset stored user data
							MultitrackSettings newSettings=new MultitrackSettings("", "", "", "", new Date(), true, 0f, 0f, 8, null, false, 0l, 0l);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							TrackingService.saveUsers(new ArrayList<MapMarker>(0), false);
							TrackingService.saveUsers(new ArrayList<MapMarker>(0), true);
							Aplicacion.instance.showToast(R.string.delete_user, Toast.LENGTH_LONG);
							FlurryAgent.logEvent("ev_baja_user");
							actRef.finish();
							// Returns at once, so the menu update and loadProfile below are
							// skipped for a finishing screen whose fields were just cleared.
							return;
						} else if(actRef.pendingAction==ProfileAction.CHANGEPASS) {
							// Only the password changes. Every other stored value is copied from
							// the current settings.
							actRef.password=actRef.newPassword;
							MultitrackSettings newSettings=new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, actRef.newPassword, Aplicacion.instance.multitrackSettings.nick, Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.multitrackSettings.birthDate, Aplicacion.instance.multitrackSettings.male, Aplicacion.instance.multitrackSettings.weight, Aplicacion.instance.multitrackSettings.height, Aplicacion.instance.multitrackSettings.activity, Aplicacion.instance.multitrackSettings.club, Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							Aplicacion.instance.showToast(R.string.changed_pass, Toast.LENGTH_LONG);
						} else if(actRef.pendingAction==ProfileAction.RESENDCONFIRM) {
							Aplicacion.instance.showToast(R.string.resend_confirm, Toast.LENGTH_LONG);
						} else if(actRef.pendingAction==ProfileAction.MODIFICANDO) {
							actRef.logUserAgeAndSex();
							// Stored settings are rebuilt from the edited working fields, with
							// gender index 0 saved as male. Credentials, club and timestamps are
							// kept, and clearing profileChanged lets the next back press leave.
							MultitrackSettings newSettings=new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, actRef.nick, actRef.photoPath, new Date(actRef.birthDate), actRef.genderIndex==0?true:false, actRef.weight, actRef.height, actRef.activityType, Aplicacion.instance.multitrackSettings.club, Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							actRef.profileChanged=false;
							Aplicacion.instance.showToast(R.string.aw_aviso_user_updated_ok, Toast.LENGTH_LONG);
						} else if(actRef.pendingAction==ProfileAction.BORRANDO_CLUB) {
							MultitrackSettings newSettings=new MultitrackSettings(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, Aplicacion.instance.multitrackSettings.nick, Aplicacion.instance.multitrackSettings.url, Aplicacion.instance.multitrackSettings.birthDate, Aplicacion.instance.multitrackSettings.male, Aplicacion.instance.multitrackSettings.weight, Aplicacion.instance.multitrackSettings.height, Aplicacion.instance.multitrackSettings.activity, null, Aplicacion.instance.multitrackSettings.userOk, Aplicacion.instance.multitrackSettings.registrationMillis, Aplicacion.instance.multitrackSettings.subscriptionMillis);
							Aplicacion.instance.setMultitrack(newSettings);
							Aplicacion.instance.saveMultitrack(Aplicacion.instance.multitrackSettings);
							IconHelper.setCurrentIcon((ImageView) actRef.findViewById(R.id.im_logo_club));
							Aplicacion.instance.showToast(R.string.aw_aviso_registro6, Toast.LENGTH_LONG);
						}
						actRef.pendingAction=ProfileAction.NONE;
					}
					
					// The settings menu group is shown only while a non-empty password is held.
					if (actRef.optionsMenu!=null) actRef.optionsMenu.setGroupVisible(1, actRef.password!=null && actRef.password.length()>0);
					// Reloads every view from the settings just saved, so the screen matches the
					// stored state.
					actRef.loadProfile();
				}
			}
		}
	}
}
