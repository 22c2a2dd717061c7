/*
 * Shows the user's stored tracks as a scrollable list and offers actions on each one. loadTracks
 * reads tracks on a worker thread, reverses them and hands them to the UI thread as allTracks.
 * visibleTracks is the filtered and sorted subset that the rows index, and sections split it into
 * index ranges for the HeaderListView adapter. A tap on a row stores the track in selectedTrack,
 * which every later menu action, confirm dialog and onActivityResult branch works on. Background
 * work (server delete, Strava upload, file import) reports back through MessageHandler on the UI
 * thread.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.ActivityHelp;
import com.obdera.oruxmaps.actividades.ActivityMiPerfil;
import com.obdera.oruxmaps.actividades.ActivityPreferencesXML;
import com.obdera.oruxmaps.actividades.ActivityRutaCapturaVista;
import com.obdera.oruxmaps.actividades.ActivityRutaCreation;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;
import com.obdera.oruxmaps.actividades.DialogActivityAcercade;
import com.obdera.oruxmaps.modelo.Friend;
import com.obdera.oruxmaps.servicios.RutaTracker;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.mattlogan.stravaflow.ui.activity.AuthActivity;

/**
 * The host activity's intent extras are read in onCreate, so the mode flags are already set when
 * onCreateView builds the list and onResume starts the first load.
 */
public class TrackListFragment extends SherlockFragment {

	private HeaderListView listView;
	private SectionAdapter adapter;
	/**
	 * Set by showTrackMenu from the tag of the tapped row. The menu actions, the confirm dialogs,
	 * the handler's delete response and the onActivityResult branches all read it, so it has to
	 * stay the tapped track until they finish.
	 */
	private Track selectedTrack;
	/**
	 * Becomes true only when a load result is applied while the fragment is resumed. Until then,
	 * options-menu taps do nothing and handler message 2 is ignored.
	 */
	private boolean loaded;
	private QuickActionBar actionMenu;
	private View progressContainer;
	private LinearLayout listContainer;
	private View rootView;
	private ProgressDialog progressDialog;
	/**
	 * Read from the "rutas" extra. When set, the menu leaves out the edit, delete, share,
	 * screenshot, export and upload items.
	 */
	private boolean routesMode;
	/**
	 * Read from the "route" extra, with -1 when absent. The delete action refuses a track whose
	 * databaseId equals this value.
	 */
	private long routeId;
	private double latitude;
	private double longitude;
	/**
	 * Fixed pattern and US locale, so a row's creation time reads like "2019-03-05 14:07" whatever
	 * the device language.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	/**
	 * Returned by the adapter's hasHeader. It is true only after groupByMonth, so month headers
	 * appear only in date-sorted mode.
	 */
	private boolean groupedByMonth;
	/**
	 * allTracks holds everything loaded. visibleTracks is the filtered or sorted copy that rows
	 * and sections index, so removals must be made on both lists.
	 */
	private ArrayList<Track> allTracks;
	private ArrayList<Track> visibleTracks;
	/**
	 * Holds 1 (name), 2 (location) or 3 (date) from sortTracks, and -1 after a text search. Delete
	 * and "no filter" use it to choose between the month-grouped view and the flat view.
	 */
	private int sortMode;
	private Aplicacion app;
	private SherlockFragmentActivity hostActivity;
	private View anchorView;
	/**
	 * friendsMode, myRoutesMode and networkMode come from intent extras. loadTracks checks them in
	 * that order and uses only the first one that is set.
	 */
	private boolean friendsMode;
	private boolean myRoutesMode;
	private boolean networkMode;
	/**
	 * Comes from the "ciudad" extra. When not null, it is reapplied after each load and after "no
	 * filter".
	 */
	private String cityFilter;
	private ArrayList<String>trackNames= new ArrayList<String>();;
	private StravaUploader stravaUploader;
	/**
	 * Prints up to two decimals and drops trailing zeros: 3.456 gives "3.46" and 3.0 gives "3".
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("#.##");

    /**
     * Pads to two digits, so 5 becomes "05" in the hh:mm:ss strings built by rows and headers.
     */
    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Starts true and becomes false only at the end of onResume. importFiles adds imported tracks
     * to the list only while it is false.
     */
    private boolean paused = true;
    
    /**
     * Runs on the thread of the handler's looper and holds the fragment only weakly. Once the
     * fragment is collected, every message is dropped.
     */
    static class MessageHandler extends Handler {
		private final WeakReference<TrackListFragment> owner;


		public MessageHandler(TrackListFragment home) {
			owner = new WeakReference<TrackListFragment>(home);
		}

		@Override
		public void handleMessage(Message msg) {
			TrackListFragment activity = owner.get();
			StatusResponseParser.StatusResponse statusResponse;
			String textResult;
			StatusResponseParser statusParser;
			
			if (activity == null)
				return;
			else if (msg.what == 6783) {
				activity.dismissProgress();
				textResult = activity.getString(R.string.aw_uploaded_track_ko).replace("AsWings", "Strava"); 
				Toast.makeText(activity.hostActivity, textResult, 1).show();
			}
			else if (msg.what == 6782) {
				activity.dismissProgress();
				textResult = activity.getString(R.string.aw_uploaded_track_ok).replace("AsWings", "Strava"); 
				Toast.makeText(activity.hostActivity, textResult, 1).show();
			}
			else if (msg.what == 6781) {
				Intent i = new Intent(activity.getActivity(), AuthActivity.class);
				activity.startActivityForResult(i, 3623);
			}
			else if (msg.what == 1)
			{
				String text = (String) msg.obj;				
				Aplicacion.instance.showToast(text, 0);
			}
			else if (msg.what == 2)
			{
				// Code 2 carries the tracks built by importFiles. They are added to both lists and
				// re-sorted by location only while the list is loaded and the activity is still
				// alive.
				if (activity.loaded && activity.visibleTracks != null 
						&& activity.getActivity() != null && !activity.getActivity().isFinishing())
				{
					activity.visibleTracks.addAll((ArrayList<Track>) msg.obj);
					activity.allTracks.addAll((ArrayList<Track>) msg.obj);
					activity.sortTracks(2);
				}
			}
			else
			{
				// Any other code is taken as the server reply to deleteTrack. The RESPONSE text is
				// parsed, and on a parse exception a generic error toast is shown.
				if (activity.loaded && activity.selectedTrack != null) {
					textResult = msg.getData().getString("RESPONSE");
					statusParser = new StatusResponseParser();
					activity.dismissProgress();
					try {
						statusResponse = statusParser.parseStatus(textResult);
					} catch (Exception e) {
						Toast.makeText(activity.hostActivity, R.string.error_irrecuperable, 1).show();
						return;
					}
					// A non-zero errorCode is shown using the mt_errors string array, but only
					// when the code is a valid index into it. A null response or an out-of-range
					// code gives no message.
					if (statusResponse == null || statusResponse.errorCode != 0) {
						String[] error = activity.getResources().getStringArray(R.array.mt_errors);
						if (statusResponse != null && statusResponse.errorCode < error.length)
							Aplicacion.instance.showToast(error[statusResponse.errorCode], 1);
					} else {
						// On success the track loses its server id and owner name, so rows stop
						// showing the privacy line and the social icon, and the menu offers upload
						// again.
						activity.selectedTrack.creationTime = -1;
						activity.selectedTrack.name = null;
						activity.selectedTrack.delete();
						activity.adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
    /**
     * Declared before uploader, so the field initializer below passes a non-null handler into
     * TrackApiClient.
     */
    private Handler uiHandler = new MessageHandler(this);
	TrackApiClient uploader = new TrackApiClient(uiHandler);
	/**
	 * Matches spinner position 0 in the Strava dialog. Picking any other position sets "0".
	 */
	private String privacyValue = "1";
	/**
	 * Each entry covers an inclusive index range of visibleTracks. It is rebuilt by groupByMonth
	 * or showFlatList whenever visibleTracks changes.
	 */
	private ArrayList<TrackSection> sections = new ArrayList<TrackSection>();

	/**
	 * Called by the adapter with an absolute index into visibleTracks, already worked out from the
	 * section and the position. The result reuses convertView when there is one and fills it from
	 * the track.
	 */
	public View buildTrackRow(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater myInflater = getActivity().getLayoutInflater();
			convertView = myInflater.inflate(R.layout.aw_tracklist, null);
		}

		TextView name = (TextView) convertView.findViewById(R.id.NombreTrack);
		TextView extra = (TextView) convertView.findViewById(R.id.NombreTrack2);
		TextView date = (TextView) convertView.findViewById(R.id.tv_fecha);
		TextView distance = (TextView) convertView.findViewById(R.id.tv_dist);
		TextView duration = (TextView) convertView.findViewById(R.id.tv_dur);
		TextView places = (TextView) convertView.findViewById(R.id.tv_sitios);
		TextView city = (TextView) convertView.findViewById(R.id.Ciudad);
		TextView privacidad = (TextView) convertView.findViewById(R.id.tv_extra);
		TextView privacidadData = (TextView) convertView.findViewById(R.id.tv_extra_data);

		Track itemTrack = visibleTracks.get(position);
		// The track's date field is shown as its title. Sorting by name and text search use the
		// same field.
		name.setText(itemTrack.date);

		
		if (itemTrack.storage == TrackDatabase.DbLocation.MISRUTAS) {
			city.setText(itemTrack.location);			
			date.setText(dateFormat.format(itemTrack.createdAt));
			// duration
			long totalTime = itemTrack.duration - itemTrack.pausedTime;
			// Moving time is duration minus pausedTime, split into whole units. For example,
			// 3,725,000 ms gives h=1, m=2, s=5 and is shown as "01:02:05".
			long h = totalTime / (1000 * 60 * 60);
			long m = (totalTime - h * 60 * 60 * 1000) / (1000 * 60);
			long s = (totalTime - h * 60 * 60 * 1000 - m * 1000 * 60) / (1000);
			duration.setText(twoDigitFormat.format(h) + ":"
					+ twoDigitFormat.format(m) + ":"
					+ twoDigitFormat.format(s));
		}
		else
		{
			// Tracks from other sources show their location in the date slot and relabel it. The
			// duration slot shows the altitude range, max minus min, in the configured altitude
			// unit.
			city.setText("");
			TextView fechaData = (TextView) convertView.findViewById(R.id.tv_fecha_data);
			fechaData.setText(R.string.aw_ciudad_);
			date.setText(itemTrack.location);
			TextView duracionData = (TextView) convertView.findViewById(R.id.tv_duracion_data);
			duration.setText(distanceFormat.format(itemTrack.maxAltitude-itemTrack.minAltitude) +  Aplicacion.instance.settings.altitudeUnit);
			duracionData.setText(getString(R.string.aw_desnivel));
		}

		if (itemTrack.storage == TrackDatabase.DbLocation.RUTASAW) {
			extra.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_rutasaw));
			extra.setText(R.string.aw_rutas_aw);
			name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_db_up));
			extra.setVisibility(View.VISIBLE);
		} else {


			// A published track (creationTime > 0) owned by someone other than the logged-in user
			// is looked up in FriendManager by owner name. If a match is found, the friend's name
			// replaces the title and the track's date moves to the second line.
			if (itemTrack.creationTime > 0 && (Aplicacion.instance.multitrackSettings.user == null || !Aplicacion.instance.multitrackSettings.user.equals(itemTrack.name))) {
				Friend amigo = FriendManager.friendsById.get(itemTrack.name);

				if (amigo != null) {
					extra.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_rutasamigos));
					name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_db_up));
					extra.setText(itemTrack.date);
					name.setText(amigo.name);
					extra.setVisibility(View.VISIBLE);
				} else {
					extra.setVisibility(View.GONE);
					name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_rutasamigos));
				}
			}
			else  if (itemTrack.storage == TrackDatabase.DbLocation.RUTAS_CLUB || itemTrack.storage == TrackDatabase.DbLocation.RUTAS_CLUBS_AW) {
				// For club tracks the comments field holds the club name. It is shown on the
				// second line and used again below to pick the club icon.
				if(itemTrack.comments != null && itemTrack.comments.length() > 0)
					extra.setText(itemTrack.comments);
				extra.setVisibility(View.VISIBLE);
				extra.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_noticias_titulo));
				name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_db_up));
			}else {
				extra.setVisibility(View.GONE);
				name.setTextColor(hostActivity.getResources().getColor(R.color.aw_color_misrutas));
			} 
		}

		ImageView im_social = (ImageView) convertView.findViewById(R.id.im_social);
		
		// A positive creationTime marks a track that is on the server. Only those rows show the
		// social icon and the privacy line.
		if (itemTrack.creationTime > 0)
		{
			im_social.setVisibility(View.VISIBLE);
			privacidad.setVisibility(View.VISIBLE);
			privacidadData.setVisibility(View.VISIBLE);
			privacidadData.setText(R.string.aw_privacy);
			// lineStyle is used as the index into the public/private labels. It is set from the
			// "privacidad" extra when an edit or upload returns.
			privacidad.setText(getResources().getStringArray(R.array.entries_list_public)[itemTrack.lineStyle]);			
		}
		else{
			privacidad.setVisibility(View.GONE);
			privacidadData.setVisibility(View.GONE); 
			im_social.setVisibility(View.GONE);
		}
			
		// Only waypoints whose category is not AVISO are counted. The same count bounds the image
		// search and is shown as the places figure.
		int nMarcadores = 0;
		for (Waypoint wi : itemTrack.waypoints) {
			if (wi.type.category != Waypoint.Category.AVISO)
				nMarcadores++;
		}

        MediaAttachment attachment = null;
		if(itemTrack.storage != TrackDatabase.DbLocation.RUTAS_CLUBS_AW){
		 
		// start the image search at a random waypoint
		int rabd = (int) (nMarcadores * Math.random());
		// The start index is drawn from 0 to nMarcadores-1. The guard only ever keeps it below the
		// count.
		if (rabd >= nMarcadores && rabd > 0)
			rabd--;

		// The search runs forward from the random start to the first waypoint holding an image, so
		// a track with several photos can show a different thumbnail on each rebind.
		for (int i = rabd; i < nMarcadores; i++) {
			Waypoint wid = itemTrack.waypoints.get(i);
			for (MediaAttachment ext : wid.attachments) {
				if (ext.type == MediaAttachment.MediaType.IMAGEN) {
					attachment = ext;
					break;
				}
			}
			if (attachment != null)
				break;
		}
		// If nothing is found forward, the search runs backward from just before the start. With
		// no markers, the start becomes -1 and neither loop runs.
		if (attachment == null) {
			rabd--;
			for (int i = rabd; i >= 0; i--) {
				Waypoint wid = itemTrack.waypoints.get(i);
				for (MediaAttachment ext : wid.attachments) {
					if (ext.type == MediaAttachment.MediaType.IMAGEN) {
						attachment = ext;
						break;
					}
				}
				if (attachment != null)
					break;
			}
		}
		}

		ImageView vista = (ImageView) convertView.findViewById(R.id.Foto);
		if (attachment != null && itemTrack.storage != TrackDatabase.DbLocation.RUTAS_CLUBS_AW) {
			// The thumbnail is requested at 82 density-scaled pixels on each side, and only the
			// first bitmap returned is used.
			Bitmap bmimage = attachment.loadBitmaps(82.f * app.settings.density, 82.f * app.settings.density, itemTrack.storage, true, false)[0];

			vista.setImageBitmap(bmimage);
		}
		else {
			// Without a photo, a club whose name is in comments and is known to ClubDirectory
			// supplies its icon. Any other case falls back to the default picture.
			if(itemTrack.comments != null && itemTrack.comments.length() > 0)
			{
				// load icon from club name
				ClubDirectory.Club club = ClubDirectory.clubs.get(itemTrack.comments);
				if(club != null)
					vista.setImageResource(club.iconId);
				else
					vista.setImageResource(R.drawable.aw_foto_defecto);
			}
			else
				vista.setImageResource(R.drawable.aw_foto_defecto);
		}

		
		// The stored distance is scaled by distanceFactor into the user's unit before formatting.
		// For example, 12.3456 with factor 1 gives "12.35" plus the unit.
		distance.setText(distanceFormat.format(itemTrack.distance * app.settings.distanceFactor) + " " + app.settings.distanceUnit);
		// showTrackMenu reads the clicked row's track back from this tag, so the tag must be set
		// on every bind.
		convertView.setTag(itemTrack);

		places.setText(String.valueOf(nMarcadores));

		return convertView;
	}

	private void showProgress() {
		// The dialog can be cancelled. Cancelling shows a toast and calls uploader.cancel(), which
		// stops a pending server request.
		progressDialog = ProgressDialog.show(hostActivity, null, getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_, 1);
				uploader.cancel();
			}
		});
	}

	/**
	 * Any exception is swallowed, including the one thrown when no dialog has been created, so
	 * callers may dismiss without checking.
	 */
	private void dismissProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e2) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The list is not part of the layout. A HeaderListView is created in code and added to the
		// ll_fecha container.
		rootView = inflater.inflate(R.layout.music_picker3, container, false);
		IconHelper.setCurrentIcon((ImageView) rootView.findViewById(R.id.im_logo_club));

		progressContainer = rootView.findViewById(R.id.progressContainer);
		listContainer = (LinearLayout) rootView.findViewById(R.id.ll_fecha);
		
		listView = new HeaderListView(getActivity());
		listContainer.addView(listView);

		// Maps sections onto visibleTracks. A section's row count is lastIndex - firstIndex + 1,
		// and row p of a section is visibleTracks[firstIndex + p].
		adapter = new SectionAdapter() {

			@Override
			public int getSectionCount() {
				return sections.size();
			}

			@Override
			public int getItemCount(int section) {
				// Out-of-range sections report no rows. Since showFlatList sets lastIndex to
				// size-1, an empty list gives -1 - 0 + 1 = 0 rows.
				if (section >= 0 && section < sections.size())
					return sections.get(section).lastIndex - sections.get(section).firstIndex + 1;
				else
					return 0;
			}

			@Override
			public Object getItem(int section, int position) {
				return null;
			}

			@Override
			public boolean hasHeader(int section) {
				return groupedByMonth;
			}

			
			public View getItemView(int section, int position, View convertView, ViewGroup parent) {
				// Turns the position inside the section into an absolute index. With sections
				// [0..4] and [5..9], section 1 position 2 gives index 7.
				int j = sections.get(section).firstIndex + position;
				return buildTrackRow(j, convertView, parent);
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public int getItemViewType(int section) {
				return 0;
			}

			@Override
			public View getHeaderView(int section, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater myInflater = getActivity().getLayoutInflater();
					convertView = myInflater.inflate(R.layout.aw_header, null);
				}

				TrackSection tsi = sections.get(section);
				// The section total is split into hours, minutes and seconds with the same
				// arithmetic as the rows.
				long totalTime = tsi.durationMillis;
				long h = totalTime / (1000 * 60 * 60);
				long m = (totalTime - h * 60 * 60 * 1000) / (1000 * 60);
				long s = (totalTime - h * 60 * 60 * 1000 - m * 1000 * 60) / (1000);

				TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
				TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
				TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);

				tv1.setText(tsi.title);
				// The cast drops the fraction, so a section total of 12.7 shows as "12" followed
				// by the unit.
				tv2.setText((int) tsi.distanceSum + Aplicacion.instance.settings.distanceUnit);
				tv3.setText(twoDigitFormat.format(h) + ":" + twoDigitFormat.format(m) + ":" + twoDigitFormat.format(s));
				return convertView;
			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {

				super.onItemClick(adapterView, view, section, position, id);
				// The absolute index is passed on, but showTrackMenu finds the track through the
				// row view's tag.
				int j = sections.get(section).firstIndex + position;
				showTrackMenu(view, j);
			}
		};

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Every quick-action popup in this fragment is anchored to this view.
		anchorView = rootView.findViewById(R.id.ancla);

		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because the worker thread and the callbacks use the host activity directly.
		hostActivity = ((SherlockFragmentActivity) super.getActivity());
		app = Aplicacion.instance;
		Intent i = hostActivity.getIntent();
		routesMode = i.getBooleanExtra("rutas", false);
		latitude = i.getDoubleExtra("lat", 0);
		longitude = i.getDoubleExtra("lon", 0); 
		routeId = i.getLongExtra("route", -1);
		friendsMode = i.getBooleanExtra("rutas_amigos", false);
		myRoutesMode = i.getBooleanExtra("mis_rutas", false);
		networkMode = i.getBooleanExtra("rutas_red", false);
		cityFilter = i.getStringExtra("ciudad");
		// enables the action bar items
		setHasOptionsMenu(true);
	}

	/**
	 * Shows the progress view, then loads on a worker thread. The result is applied on the UI
	 * thread only if the fragment is still resumed; otherwise loaded stays false and the next
	 * onResume loads again.
	 */
	public void loadTracks() {
		progressContainer.setVisibility(View.VISIBLE);
		loaded = false;

		Thread t = new Thread() {
			public void run() {
				final ArrayList<Track> list = new ArrayList<Track>();

				// Polls every 100 ms until the application leaves the INICIANDO state or the
				// activity starts finishing. An interrupt only ends the current sleep.
				while (!hostActivity.isFinishing() && app.getState() == Aplicacion.AppState.INICIANDO) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {
					}
				}
				if (!hostActivity.isFinishing()) {

					// Only one mode branch runs. Network mode combines recent tracks with those
					// from the RUTASAW, RUTAS_CLUB and RUTAS_CLUBS_AW stores. With no mode flag
					// set, the list stays empty.
					if (myRoutesMode)
						list.addAll(Track.loadTrackList(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.MISRUTAS));

					else if (friendsMode)
						list.addAll(Track.loadNearbyTracks(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.MISRUTAS));
					else if(networkMode)
					{
						list.addAll(Track.loadRecentTracks(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.MISRUTAS));
						list.addAll(Track.loadTracks(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.RUTASAW));
						list.addAll(Track.loadTracks(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.RUTAS_CLUB));
						list.addAll(Track.loadTracks(
								false,
								false,
								true,
								false,
								TrackDatabase.DbLocation.RUTAS_CLUBS_AW));
					}
					// The combined list is reversed before being handed to the UI thread.
					Collections.reverse(list);
					uiHandler.post(new Runnable() {
						public void run() {
							if (isResumed()) {
								allTracks = list;
								loaded = true;
								// A shallow copy, so later filters and sorts on visibleTracks
								// leave allTracks' order and membership alone while sharing the
								// Track objects.
								visibleTracks = (ArrayList<Track>) allTracks.clone();

								if (cityFilter != null)
									filterByCity(cityFilter);
								// Network mode opens sorted by location in a flat list. The other
								// modes open sorted by date, newest first, and grouped by month.
								if (networkMode)
									sortTracks(2);
								else
									sortTracks(3);

                                // In network mode an empty result shows the HTML "no routes" text,
                                // and any tracks hide it. onResume repeats this check.
                                if(networkMode) {
                                TextView textView = (TextView) rootView.findViewById(R.id.nada);
                                    if(allTracks.size() == 0) {
                                        new HtmlTextLoader().setHtml(textView, getString(R.string.aw_norutas),  getActivity());
                                        textView.setVisibility(View.VISIBLE);
                                    }
                                    else
                                        textView.setVisibility(View.GONE);
                                }

								progressContainer.startAnimation(AnimationUtils.loadAnimation(hostActivity, android.R.anim.fade_out));
								progressContainer.setVisibility(View.GONE);
								listContainer.setVisibility(View.VISIBLE);
								listContainer.startAnimation(AnimationUtils.loadAnimation(hostActivity, android.R.anim.fade_in));
							}
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Expects visibleTracks already sorted by date. Each change of month or year starts a section
	 * and closes the previous one at i-1. For example, Mar 9, Mar 2 and Feb 20 give [0..1] and
	 * [2..2].
	 */
	private void groupByMonth() {
		int c = -1;
		int y = -1;
		Calendar cal1 = Calendar.getInstance();

		cal1.clear();
		sections.clear();
		TrackSection si = null;

		SimpleDateFormat formatMes = new SimpleDateFormat("MMMM, yyyy", Locale.getDefault());

		for (int i = 0; i < visibleTracks.size(); i++) {
			Track tracki = visibleTracks.get(i);
			cal1.setTime(tracki.createdAt);
			// Month and year are compared together, so the same month in two years still makes
			// separate sections.
			if (cal1.get(Calendar.MONTH) != c || cal1.get(Calendar.YEAR) != y) {
				si = new TrackSection();
				si.title = formatMes.format(tracki.createdAt).toUpperCase(Locale.getDefault());
				si.distanceSum = (float) (tracki.distance * Aplicacion.instance.settings.distanceFactor);
				si.durationMillis = tracki.duration - tracki.pausedTime;
				si.firstIndex = i;
				sections.add(si);
				// Closing the previous section here, together with the fix-up after the loop,
				// keeps every section's range inclusive and leaves no gaps between sections.
				if (sections.size() > 1)
					sections.get(sections.size() - 2).lastIndex = i - 1;
				c = cal1.get(Calendar.MONTH);
				y = cal1.get(Calendar.YEAR);
			} else {
				// Later tracks of the same month add their scaled distance and moving time to the
				// section's totals.
				si.distanceSum += (float) (tracki.distance * Aplicacion.instance.settings.distanceFactor);
				si.durationMillis += tracki.duration - tracki.pausedTime;
			}
		}
		// An empty list makes no sections, so the adapter reports zero sections.
		if (sections.size() > 0)
			sections.get(sections.size() - 1).lastIndex = visibleTracks.size() - 1;

		groupedByMonth = true;

		// A new HeaderListView replaces the old one instead of only being notified, so the list is
		// rebuilt with the new section layout.
		listView = new HeaderListView(getActivity());
		listContainer.removeAllViews();
		listContainer.addView(listView);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Puts every visible track into one headerless section. An empty list gives lastIndex -1,
	 * which the adapter counts as zero rows.
	 */
	private void showFlatList() {
		TrackSection si = new TrackSection();
		si.title = "";
		si.firstIndex = 0;
		si.lastIndex = visibleTracks.size() - 1;
		sections.clear();
		sections.add(si);

		groupedByMonth = false;

		listView = new HeaderListView(getActivity());
		listContainer.removeAllViews();
		listContainer.addView(listView);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the quick-action popup for the tapped row. Rows without a Track tag are ignored. Each
	 * item's action id is routed through one listener, which closes the popup after any action.
	 */
	public void showTrackMenu(View sender, int trackIndex) {
		final Object target = sender.getTag();

		if (target instanceof Track) {
			selectedTrack = (Track) target;
			actionMenu = new QuickActionBar(anchorView);

			View.OnClickListener itemListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// The action ids here must match the setActionId values used below. Ids
					// without a case fall through to the default and only close the popup.
					switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
					case 0: // edit
						intent = new Intent(hostActivity, ActivityRutaCreation.class);
						intent.putExtra("track_id", selectedTrack.databaseId);
						startActivityForResult(intent, 99);
						break;
					case 2: // view
						intent = new Intent(hostActivity, ActivityRutaVistaSelector.class);
						intent.putExtra("rutaId", selectedTrack.databaseId);
						intent.putExtra("route", selectedTrack.databaseId);
						intent.putExtra("ciudad", selectedTrack.location);
						intent.putExtra("aw", selectedTrack.storage.toString());
						intent.putExtra("sitios", true);
						startActivityForResult(intent, 4);
						// View and follow actions on RUTASAW tracks also log an analytics event
						// carrying the track's date field.
						if (selectedTrack.storage == TrackDatabase.DbLocation.RUTASAW) {
							Map<String, String> pars = new HashMap<String, String>();
							pars.put("param_ruta_aw", selectedTrack.date);
							FlurryAgent.logEvent("ev_ver_ruta_aw", pars);
						}
						break;
					case 5: // export
						// Export is allowed only when license check 10 passes. Otherwise the limit
						// dialog is shown instead.
						if (!LicenseDialogs.isValid(10)) {
							LicenseDialogs.showExpiredDialog(hostActivity, R.string.aw_limite_exportar_rutas_sitios);
						} else
							showConfirmation(9);
						break;
					case 14: // upload
						if (!LicenseDialogs.isValid(4)) {
							LicenseDialogs.showExpiredDialog(hostActivity, R.string.aw_limite_compartir_rutas_sitios);
						} else {
							intent = new Intent(hostActivity, ActivityRutaCreation.class);
							intent.putExtra("track_id", selectedTrack.databaseId);
							intent.putExtra("upload", true);
							startActivityForResult(intent, 99);
						}
						break;
					case 18: // share the route link
						ShareHelper.shareStatsText(hostActivity, selectedTrack.creationTime);
						break;
					case 20: // delete route from server
						showProgress();
						// The reply comes back to MessageHandler's default branch. There, success
						// clears the track's server fields.
						uploader.deleteTrack(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, String.valueOf(selectedTrack.creationTime), Locale.getDefault().getLanguage());
						break;
					case 7: // share
						if (!LicenseDialogs.isValid(4)) {
							LicenseDialogs.showExpiredDialog(hostActivity, R.string.aw_limite_compartir_rutas_sitios);
						} else {
							// Share opens the export-format dialog. Until the info_ruta_exp
							// preference is set, the route-share info dialog is shown as well.
							showConfirmation(11);
							if (!Prefs.getPreferences().getBoolean("info_ruta_exp", false))
								showConfirmation(13);
						}
						break;
					case 4: // follow route
						intent = new Intent();
						intent.putExtra("route", selectedTrack.databaseId);
						intent.putExtra("aw", selectedTrack.storage.toString());
						// Result 364 with the route id and store name goes back to the host
						// activity, which then finishes. Continue-recording does the same with
						// result 363 and the "track" extra.
						hostActivity.setResult(364, intent);
						if (selectedTrack.storage == TrackDatabase.DbLocation.RUTASAW) {
							Map<String, String> pars = new HashMap<String, String>();
							pars.put("param_ruta_aw", selectedTrack.date);
							FlurryAgent.logEvent("ev_seguir_ruta_aw", pars);
						} else
							FlurryAgent.logEvent("ev_seguir_ruta");
						hostActivity.finish();
						break;
					case 10: // continue recording
						intent = new Intent();
						intent.putExtra("track", selectedTrack.databaseId);
						intent.putExtra("aw", selectedTrack.storage.toString());
						hostActivity.setResult(363, intent);
						hostActivity.finish();
						break;
					case 1: // delete
						// The route named by the intent's "route" extra cannot be deleted. Any
						// other track goes through the two-step confirm in showConfirmation.
						if (selectedTrack.databaseId == routeId) {
							Aplicacion.instance.showToast(R.string.current_not, 1);
						} else {
							showConfirmation(6);
						}
						break;
					case 13: // send pic
						intent = new Intent(hostActivity, ActivityRutaCapturaVista.class);
						intent.putExtra("rutaId", selectedTrack.databaseId);
						intent.putExtra("aw", selectedTrack.storage.toString());
						startActivity(intent);
						break;
					case 44: // strava upload
						// The primary button of the Strava dialog shows progress and starts the
						// upload. The spinner inside sets privacyValue before that button is
						// pressed.
						CustomDialogFragment richDialog = CustomDialogFragment.newInstance(R.layout.dialog_strava, true, false, false);
						richDialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
							public void onPrimaryClick() {
								showProgress();
								uploadToStrava();
							}
						});
						richDialog.setViewListener(new CustomDialogFragment.ViewListener() {
							public void onContentReady(View view) {
								Spinner spincito = (Spinner) view.findViewById(R.id.sp_pripub);
								spincito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
														@Override
														public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
														// Position 0 means "1" and any other position means
														// "0". If the spinner never fires, the value from
														// the previous use stays.
														if (position == 0)
														privacyValue = "1";
														else
														privacyValue = "0";
								}
								@Override
														public void onNothingSelected(AdapterView<?> parent) {

													}
												
												});
									
							}
						});
						// The dialog is shown through the host activity's support fragment manager
						// in a new transaction.
						richDialog.showDialog(getActivity().getSupportFragmentManager().beginTransaction(), "", true);
						break;
					default:
						break;
					}
					// Runs after every case, including the ones that finish the host activity.
					dismissActionMenu();
				}
			};

			ActionItem it = new ActionItem();

			it.setTitle(getString(R.string.aw_ver_ruta));
			it.setIcon(getResources().getDrawable(R.drawable.aw_boton_ver));
			it.setOnClickListener(itemListener);
			it.setActionId(2);
			actionMenu.addActionItem(it);

			// Edit appears only for MISRUTAS tracks outside routes mode. Continue-recording
			// appears for every MISRUTAS track.
			if (selectedTrack.storage == TrackDatabase.DbLocation.MISRUTAS && !routesMode) {
				it = new ActionItem();
				it.setTitle(getString(R.string.aw_editar_ruta_b));
				it.setOnClickListener(itemListener);
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_editar));
				it.setActionId(0);
				actionMenu.addActionItem(it);
			}

			if (selectedTrack.storage == TrackDatabase.DbLocation.MISRUTAS) {
				it = new ActionItem();
				it.setTitle(getString(R.string.aw_mapa_editar));
				it.setOnClickListener(itemListener);
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_continuar_grabando));
				it.setActionId(10);
				actionMenu.addActionItem(it);
			}

			if (!routesMode) {
				it = new ActionItem();
				it.setTitle(getString(R.string.aw_eliminar_ruta));
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_eliminar));
				it.setOnClickListener(itemListener);
				it.setActionId(1);
				actionMenu.addActionItem(it);
			}

			if (selectedTrack.storage == TrackDatabase.DbLocation.MISRUTAS && !routesMode) {
				it = new ActionItem();
				it.setTitle(getString(R.string.aw_compartir_ruta));
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_compartir));
				it.setOnClickListener(itemListener);
				it.setActionId(7);
				actionMenu.addActionItem(it);

				it = new ActionItem();
				it.setTitle(getString(R.string.qa_share_screenshot));
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_foto));
				it.setOnClickListener(itemListener);
				it.setActionId(13);
				actionMenu.addActionItem(it);

				it = new ActionItem();
				it.setTitle(getString(R.string.aw_exportar_ruta));
				it.setIcon(getResources().getDrawable(R.drawable.aw_boton_exportar));
				it.setOnClickListener(itemListener);
				it.setActionId(5);
				actionMenu.addActionItem(it);
				// Published tracks get the share-link item. Only the owner, whose name matches the
				// logged-in user, also gets delete-from-server. Unpublished tracks get upload
				// instead.
				if (selectedTrack != null && selectedTrack.creationTime > 0) {
					it = new ActionItem();
					it.setTitle(getString(R.string.aw_share_path));
					it.setIcon(getResources().getDrawable(R.drawable.aw_boton_exportar));
					it.setOnClickListener(itemListener);
					it.setActionId(18);
					actionMenu.addActionItem(it);
					if(selectedTrack.name != null && selectedTrack.name.equals(Aplicacion.instance.multitrackSettings.user)) {
						it = new ActionItem();
						it.setTitle(getString(R.string.aw_delete_server));
						it.setIcon(getResources().getDrawable(R.drawable.aw_boton_eliminar));
						it.setOnClickListener(itemListener);
						it.setActionId(20);
						actionMenu.addActionItem(it);
					}
				}
				if (selectedTrack != null && selectedTrack.creationTime <= 0) {
					it = new ActionItem();
					it.setTitle(getString(R.string.aw_upload_ruta));
					it.setIcon(getResources().getDrawable(R.drawable.aw_boton_subiraw));
					it.setOnClickListener(itemListener);
					it.setActionId(14);
					actionMenu.addActionItem(it);
				}
			}
			// Strava upload and follow are added for every track, whatever its store or mode.
			it = new ActionItem();
			it.setTitle(getString(R.string.aw_up_strava));
			it.setIcon(getResources().getDrawable(R.drawable.aw_boton_subiraw));
			it.setOnClickListener(itemListener);
			it.setActionId(44);
			actionMenu.addActionItem(it);
			
			it = new ActionItem();
			it.setTitle(getString(R.string.aw_seguir_ruta_b));
			it.setIcon(getResources().getDrawable(R.drawable.aw_boton_seguir));
			it.setOnClickListener(itemListener);
			it.setActionId(4);
			actionMenu.addActionItem(it);

			actionMenu.setColumns(3);
			actionMenu.show();
		}
	}

	/**
	 * Loads the full track by id and store on a worker thread, so the read stays off the UI
	 * thread. StravaUploader then reports through uiHandler with codes 6781, 6782 or 6783.
	 */
	private void uploadToStrava() {
		Thread t = new Thread() {
			public void run() {
				Track track = Track.loadTrack(selectedTrack.databaseId, false, true, true,
						false,selectedTrack.storage);
				stravaUploader = new StravaUploader();
				stravaUploader.start(getActivity(), uiHandler, track, privacyValue);
			}
		};
		t.start();
	}

	/**
	 * The field is always reset to null, even when dismiss throws, so later calls become no-ops.
	 */
	protected void dismissActionMenu() {
		if (actionMenu != null) {
			try {
				actionMenu.dismiss();
			} catch (Exception e2) {
				Log.e("tracklist-->", "error dismiss Qa");
			} finally {
				actionMenu = null;
			}
		}
	}

	/**
	 * Filters the list already visible, not allTracks, so successive searches narrow the result. A
	 * track matches when its date or its category contains the text, ignoring case in the default
	 * locale.
	 */
	public void filterByText(String text) {
		text = text.toLowerCase(Locale.getDefault());
		ArrayList<Track> newList = new ArrayList<Track>();
		for (Track track : visibleTracks)
			if (track.date != null
					&& track.date.toLowerCase(Locale.getDefault()).contains(text))
				newList.add(track);
			else if (track.category != null
					&& track.category.toLowerCase(Locale.getDefault()).contains(text))
				newList.add(track);
		// After a search the result is shown flat with sortMode -1. A later delete therefore
		// rebuilds flat rather than grouped.
		visibleTracks = newList;
		sortMode = -1;
		showFlatList();
	}

	/**
	 * Dispatches on request code. Several branches forward a result to the host activity and
	 * finish it, and others update selectedTrack in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 1:
			if (selectedTrack != null) {
				// Results 636 and 686/575 are passed on to the host only when the waypoint or
				// route id array is non-empty. The store name of selectedTrack is added first.
				if (resultCode == 636 && intent != null) {
					long[] w = intent.getLongArrayExtra("wpts");
					if (w != null && w.length > 0) {
						intent.putExtra("aw", selectedTrack.storage.toString());
						hostActivity.setResult(resultCode, intent);
						hostActivity.finish();
					}
				} else if ((resultCode == 686 || resultCode == 575) && intent != null) {
					long[] w = intent.getLongArrayExtra("ruta");
					if (w != null && w.length > 0) {
						intent.putExtra("aw", selectedTrack.storage.toString());
						hostActivity.setResult(resultCode, intent);
						hostActivity.finish();
					}
				}
			}
			break;
		case 99:
			// After an edit or upload, the returned extras overwrite the selected track's fields,
			// and the list is refreshed without reloading.
			if (intent != null && selectedTrack != null) {
			    if(adapter != null)
			    {
				selectedTrack.date = intent.getStringExtra("nombre");
				selectedTrack.category = intent.getStringExtra("descripcion");				
				selectedTrack.location = intent.getStringExtra("ciudad");
				selectedTrack.creationTime = intent.getLongExtra("idServer",-1);
				selectedTrack.name = intent.getStringExtra("user");
				selectedTrack.lineStyle = intent.getIntExtra("privacidad",0);
				adapter.notifyDataSetChanged();
			    }
			}
			break;
		case 4:
			// Returning from the view screen without data re-reads the track. If it is gone, it is
			// removed from both lists and the view is rebuilt for the current sortMode.
			if (intent == null) {
				if (selectedTrack != null) {
					Track t= Track.loadTrack(selectedTrack.databaseId,false,false,false,false,selectedTrack.storage);
					if (t != null) {
						selectedTrack.date = t.date;
						selectedTrack.category = t.category;
						selectedTrack.location = t.location;
					} else {
						allTracks.remove(selectedTrack);
						visibleTracks.remove(selectedTrack);
						if (sortMode == 3)
							groupByMonth();
						else
							showFlatList();
					}
					adapter.notifyDataSetChanged();
				}
			} else if (selectedTrack != null
					&& intent.getLongExtra("route", -1) > -1) {
				// The viewer asked to follow a route, so the route id is forwarded to the host
				// with result 364 and the activity finishes.
				Intent mIntent = new Intent();
				mIntent.putExtra("route", intent.getLongExtra("route", -1));
				mIntent.putExtra("aw", selectedTrack.storage.toString());
				hostActivity.setResult(364, mIntent);
				hostActivity.finish();
			}
			break;
            // A result code of 1 reloads the whole list from storage.
            case 898:
                if(resultCode == 1)
                    loadTracks();
                break;
			// Returns from the settings screen that showSettingsMenu opens with request 999.
			case 999:
				app.refreshWakeLock();
				break;
			case 3623:
				// Still unauthenticated after the auth screen counts as a failed upload, so the
				// progress dialog is closed and a failure toast appears. When authenticated, this
				// one call starts the upload.
				if (stravaUploader != null && !stravaUploader.isAuthenticated()) {
					String textResult = getString(R.string.aw_uploaded_track_ko).replace("AsWings", "Strava"); 
					dismissProgress();
					Toast.makeText(getSherlockActivity(), textResult, 1).show();
				}
				break;
			// The file chooser returns a list of LocalFile under "results". Their absolute paths
			// are imported on a worker thread.
			case 3: {
				if (resultCode == Activity.RESULT_OK) {
					List<LocalFile> files = (List<LocalFile>) intent.getSerializableExtra("results");
					int total = files.size();
					String[] paths = new String[total];
					for (int i = 0; i < total; i++)
						paths[i] = files.get(i).getAbsolutePath();
					if (paths.length > 0)
					{
						Aplicacion.instance.showToast(R.string.proceso_largo, 0);
						importFiles(paths);
					}
				}
				break;
			}
		}
	}

	/**
	 * Picks a dialog by type: 6 confirms a delete, 12 asks about waypoints, 9 exports, 11 shares,
	 * and 13 shows route-share info. Any other value does nothing.
	 */
	protected void showConfirmation(int type) {
		if (type == 6) {
			ConfirmDialog dfrag1 = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			dfrag1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					if (selectedTrack != null) {
						// A track with at least one waypoint gets a second question. Confirm
						// deletes the waypoints too, and cancel deletes the track but keeps them.
						if (selectedTrack.firstWaypoint() != null) {
							showConfirmation(12);
						} else {
							deleteTrack(selectedTrack, true);
						}
					}
				}
			});
			dfrag1.showDialog(hostActivity.getSupportFragmentManager().beginTransaction(), "", true);
		} else if (type == 12) {
			ConfirmDialog dfrag1 = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_wpts), true);
			dfrag1.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					if (selectedTrack != null)
						deleteTrack(selectedTrack, true);
				}
			});
			dfrag1.setCancelCallback(new ConfirmDialog.ConfirmCancelCallback() {
				@Override
				public void onCancel() {
					if (selectedTrack != null)
						deleteTrack(selectedTrack, false);
				}
			});
			dfrag1.showDialog(hostActivity.getSupportFragmentManager().beginTransaction(), "", true);
		} else if (type == 9) {
			new ExportDialog().createDialog(hostActivity, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the format index chosen in the entries_list_export_tracks dialog.
					// The export is written under the configured export path.
					FileExporter.exportAsync(selectedTrack, which, app.settings.exportPath, false, true, true, false, true);
				}
			}, R.array.entries_list_export_tracks).show();
		}  
		else if (type == 13) {
			RouteShareInfoDialog rsi = RouteShareInfoDialog.newInstance();
			rsi.display(hostActivity.getSupportFragmentManager().beginTransaction(), "", true);
		}
		else if (type == 11) {
			new ExportDialog().createDialog(hostActivity, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new ShareHelper().exportTrack(selectedTrack, app.settings.exportPath, hostActivity, which, true, true);
				}
			}, R.array.entries_list_export_tracks).show();
		}
	}

	/**
	 * Hands the track to updateAsync with the waypoint choice, removes it from both lists at once,
	 * and rebuilds the grouped or flat view according to sortMode.
	 */
	private void deleteTrack(Track track, boolean deleteWpts) {
		track.updateAsync(null, deleteWpts);
		allTracks.remove(track);
		visibleTracks.remove(track);
		if (sortMode == 3)
			groupByMonth();
		else
			showFlatList();
	}

	@Override
	public void onResume() {
		// The first resume, or one after a load whose result was dropped, starts loading. Later
		// resumes only refresh the empty-state text and hide the progress view.
		if (!loaded)
			loadTracks();
		else {
            if (networkMode) {
                TextView textView = (TextView) rootView.findViewById(R.id.nada);
                if (allTracks.size() == 0) {
                    new HtmlTextLoader().setHtml(textView, getString(R.string.aw_norutas), getActivity());
                    textView.setVisibility(View.VISIBLE);
                } else
                    textView.setVisibility(View.GONE);
            }
			progressContainer.setVisibility(View.GONE);
		}
		super.onResume();
        paused = false;
	}

	@Override
	public void onDestroyView() {
		// The uploader reference is dropped together with the views.
		ViewCleaner.clean(rootView);
		stravaUploader = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Clears the lists in place. Any Runnable or message still queued that reads them finds
		// them empty.
		if (allTracks != null)
			allTracks.clear();
		if (visibleTracks != null)
			visibleTracks.clear();
		if (trackNames != null)
			trackNames.clear();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Set before the menu is dismissed, so an import still running stops adding tracks to the
		// list from this point.
		paused = true;
		dismissActionMenu();
		super.onPause();
	}

	/*********************************************************************************
	 *      Importar Archivos 
	 * */
	private void importFiles(final String[] files) {
		// Imports on a worker thread. Each file is parsed by RutaTracker, saved as a MISRUTAS
		// track, re-read by id and collected. The whole batch goes to the UI thread as message 2.
		Thread t = new Thread() {
			@Override
			public void run() {
				ArrayList<Track> acum = new ArrayList<Track>();
				for (String aFile : files) {
					// The parse type is the last three characters, lowercased. For example,
					// "trip.GPX" gives "gpx", matching the kml, gpx and kmz chooser filter.
					String ext = aFile.substring(aFile.length()-3,aFile.length()).toLowerCase(Locale.getDefault());
					Track ti = RutaTracker.loadRoute(aFile,null,ext,false);
					if(ti != null) ti.storage = TrackDatabase.DbLocation.MISRUTAS; 
					// save() returning -1 or less counts as a failure and gets the ko toast.
					if (ti != null && ti.save() > -1) { 
						
						// While paused, a saved file is neither re-read nor reported, so it stays
						// in storage but does not appear in the list until the next load.
						if (!paused) {
							ti = Track.loadTrack(ti.databaseId,false,false,true,false,TrackDatabase.DbLocation.MISRUTAS);							
							if (ti != null) {
								ti.description = aFile;
								acum.add(ti);
								Aplicacion.instance.showToast(aFile + ": " + getString(R.string.msg_trck_ok), 0);
							} else
								Aplicacion.instance.showToast(aFile + ": " + getString(R.string.msg_trck_ko), 0);
						}
					} else
						Aplicacion.instance.showToast(aFile + ": " + getString(R.string.msg_trck_ko), 0);
				}
				if (acum.size() > 0) {
					Message msg = uiHandler.obtainMessage(2);
					msg.obj = acum;
					msg.sendToTarget();
				}
			}
		};
		t.start();
	}


	/**
	 * Filters from allTracks, so any earlier text or city filter is dropped. Network mode re-sorts
	 * by location, and other modes show the result flat in its current order.
	 */
	private void filterByType(TrackDatabase.DbLocation type) {
		if (allTracks != null) {
			ArrayList<Track> list = new ArrayList<Track>();
			for (Track track : allTracks) {
				if (track.storage == type)
					list.add(track);
			}
			visibleTracks = list;
			if (networkMode)
				sortTracks(2);
			else
				showFlatList();
		}
	}

	private void filterByCity(String city) {
		if (allTracks != null) {
			ArrayList<Track> list = new ArrayList<Track>();
			for (Track track : allTracks) {
				// The given city is the receiver of equals, so tracks whose location is null never
				// match.
				if (city.equals(track.location))
					list.add(track);
			}
			visibleTracks = list;
			if (networkMode)
				sortTracks(2);
			else
				showFlatList();
		}
	}

	/**
	 * Records the mode and sorts visibleTracks in place; an unknown type leaves the order alone.
	 * Only type 3 gives the grouped month view, and every other type is shown flat.
	 */
	private void sortTracks(int type) {
		sortMode = type;
		Comparator cp = null;
		switch (type) {
		case 1: // por nombre
			cp = new Comparator() {
				public int compare(Object object1, Object object2) {
					return compareName((Track) object1, (Track) object2);
				}

				public int compareName(Track track1, Track track2) {
					// Null names and locations sort as empty strings, so they come first.
					String t1 = track1.date == null ? "" : track1.date;
					String t2 = track2.date == null ? "" : track2.date;
					return t1.compareToIgnoreCase(t2);
				}
			};
			break;
		case 2: // por lugar
			cp = new Comparator() {
				public int compare(Object object1, Object object2) {
					return compareCity((Track) object1, (Track) object2);
				}

				public int compareCity(Track track1, Track track2) {
					String t1 = track1.location == null ? "" : track1.location;
					String t2 = track2.location == null ? "" : track2.location;
					return t1.compareToIgnoreCase(t2);
				}
			};
			break;
		case 3: // por fecha
			cp = new Comparator() {
				public int compare(Object object1, Object object2) {
					return compareDate((Track) object1, (Track) object2);
				}

				public int compareDate(Track track1, Track track2) {
					// The comparison is negated, so the newest createdAt comes first, matching
					// groupByMonth's month-by-month walk.
					return -track1.createdAt.compareTo(track2.createdAt);
				}
			};
			break;
		}

		if (cp != null)
			Collections.sort(visibleTracks, cp);

		if (type == 3)
			groupByMonth();
		else
			showFlatList();
	}

	/***************************************************************
	 * picker menu filters
	 * 
	 */
	
	private void showSortMenu() {

		// Replaces any popup reference still held without dismissing it. Sort items always appear,
		// and the source filters appear only in network mode.
		actionMenu = new QuickActionBar(anchorView);

		View.OnClickListener itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
				case 0: // filter by source
					filterByType(TrackDatabase.DbLocation.MISRUTAS);
					break;
				case 1: // filter by source
					filterByType(TrackDatabase.DbLocation.RUTASAW);
					break;
				case 2: // filter by source
					filterByType(TrackDatabase.DbLocation.RUTAS_CLUBS_AW);
					break;
				case 3: // por nombre
					sortTracks(1);
					break;
				case 4: // por ciudad
					sortTracks(2);
					break;
				case 5: // por fecha
					sortTracks(3);
					break;
				case 6: // no filter
					// "No filter" starts again from a copy of allTracks in load order. It then
					// reapplies the intent's city filter, or otherwise rebuilds the view for the
					// current sortMode without sorting again.
					visibleTracks = (ArrayList<Track>) allTracks.clone();					
					if (cityFilter != null)
						filterByCity(cityFilter);
					else {
						if (sortMode == 3)
							groupByMonth();
						else
							showFlatList();
					}
					break;
				default:
					break;
				}
				dismissActionMenu();
			}
		};

		ActionItem it = new ActionItem();

		it.setTitle(getString(R.string.qa_pornombre));
		it.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_nombre));
		it.setOnClickListener(itemListener);
		it.setActionId(3);
		actionMenu.addActionItem(it);

		it = new ActionItem();
		it.setTitle(getString(R.string.qa_porciudad));
		it.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_ciudad));
		it.setOnClickListener(itemListener);
		it.setActionId(4);
		actionMenu.addActionItem(it);

		it = new ActionItem();
		it.setTitle(getString(R.string.qa_porfecha));
		it.setIcon(getResources().getDrawable(R.drawable.aw_ordenar_fecha));
		it.setOnClickListener(itemListener);
		it.setActionId(5);
		actionMenu.addActionItem(it);

		if (networkMode) {
			it = new ActionItem();
	        it.setTitle(getString(R.string.aw_importar_aw3));
	        it.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_publi));
	        it.setOnClickListener(itemListener);
	        it.setActionId(0);
	        actionMenu.addActionItem(it);
	        it = new ActionItem();
	        it.setTitle(getString(R.string.aw_importar_aw1));
	        it.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_aw));
	        it.setOnClickListener(itemListener);
	        it.setActionId(1);
	        actionMenu.addActionItem(it);
			it = new ActionItem();
	        it.setTitle(getString(R.string.aw_importar_aw2));
	        it.setIcon(getResources().getDrawable(R.drawable.aw_filtros_ruta_col));
			it.setOnClickListener(itemListener);
	        it.setActionId(2);
	        actionMenu.addActionItem(it);
		}
		
		it = new ActionItem();

		it.setTitle(getString(R.string.qa_desfiltrar));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_ordenar));
		it.setOnClickListener(itemListener);
		it.setActionId(6);
		actionMenu.addActionItem(it);

		actionMenu.setColumns(3);
		actionMenu.show();
	}
	
	/***************************************************************
	 * actionbar menu	 
	 */

	class TrackSection {
		/**
		 * One list section. firstIndex and lastIndex are inclusive indexes into visibleTracks;
		 * distanceSum is already scaled into the user's distance unit, and durationMillis is
		 * moving time.
		 */
		public String title;
		public float distanceSum;
		public long durationMillis;
		public int firstIndex;
		public int lastIndex;

		private TrackSection() {
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The import item with id 2 is added only in my-routes mode. Ids 1, 3 and 4 are always
		// shown and are handled in onOptionsItemSelected.
		if (myRoutesMode)
			menu.add(0, 2, 0, "").setIcon(R.drawable.aw_boton_acciones)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 1, 0, "").setIcon(R.drawable.aw_boton_ordenar).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 3, 0, "").setIcon(R.drawable.aw_boton_buscar).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 4, 0, "").setIcon(R.drawable.aw_boton_maestro).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Until the list has loaded, every item, including home, is ignored and true is returned.
		if (loaded) {
			switch (item.getItemId()) {
			case android.R.id.home:
				hostActivity.finish();
				retval = false;
				break;
			case 1:
				showSortMenu();
				retval = false;
				break;
			case 2:
				showImportMenu();
				break;
			case 3:
				hostActivity.onSearchRequested();
				break;
			case 4:
				showSettingsMenu();
				break;
			default:
				retval = false;
			}
		}
		return retval;
	}

	/***************************************************************
	 * picker impor menu
	 * 
	 */

	private void showImportMenu() {

		// Imports from a file always appear. The cloud import item appears only when the
		// application reports stored credentials.
		actionMenu = new QuickActionBar(anchorView);

		View.OnClickListener itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// Closed before the action runs, so the popup is gone even when a license dialog
				// is shown instead.
				dismissActionMenu();
				switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
				case 2: // import from file
					if (!LicenseDialogs.isValid(9)) {
						LicenseDialogs.showExpiredDialog(getActivity(), R.string.aw_limite_importar_rutas_sitios);
					} else {
						intent = new Intent(hostActivity, FileChooserActivity.class);
						intent.putExtra("multi_selection", true);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(
								app.settings.exportPath));
						// Case-insensitive filter for names ending in .kml, .gpx or .kmz, with
						// several files selectable. Results return as request 3.
						intent.putExtra("regex_filename_filter",
								"(?si).*\\.(kml|gpx|kmz)$");
						startActivityForResult(intent, 3);
					}
					break;
				case 3: // import from misrutas
					if (!LicenseDialogs.isValid(9)) {
						LicenseDialogs.showExpiredDialog(getActivity(), R.string.aw_limite_importar_rutas_sitios);
					} else {
						intent = new Intent(getActivity(), ActivityDownloadTracks.class);
						intent.putExtra("midata", true);
						startActivity(intent);
					}
					break;
				default:
					break;
				}
			}
		};

		ActionItem it = new ActionItem();

		it.setTitle(getString(R.string.aw_importar_fichero));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_guardar));
		it.setOnClickListener(itemListener);
		it.setActionId(2);
		actionMenu.addActionItem(it);

		actionMenu.setColumns(3);
		if (Aplicacion.instance.hasCredentials()) {
			it = new ActionItem();
			it.setTitle(getString(R.string.aw_misrutas_aw));
			it.setIcon(getResources().getDrawable(R.drawable.aw_boton_nube_mr));
			it.setOnClickListener(itemListener);
			it.setActionId(3);
			actionMenu.addActionItem(it);
			actionMenu.setColumns(3);
		}

		actionMenu.show();
	}

	private void showSettingsMenu() {
		// Account, help and about only start their screens. Settings uses request 999, so the wake
		// lock is refreshed in onActivityResult on return.
		actionMenu = new QuickActionBar(anchorView);

		View.OnClickListener itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				dismissActionMenu();
				switch ((Integer) ((ActionItem) v.getTag()).getActionId()) {
				case 2: // micuenta
					intent = new Intent(hostActivity, ActivityMiPerfil.class);
					startActivity(intent);
					break;
				case 4: // help
					intent = new Intent(hostActivity, ActivityHelp.class);
					startActivity(intent);
					break;
				case 3: // settings
					intent = new Intent(hostActivity, ActivityPreferencesXML.class);
					startActivityForResult(intent, 999);
					break;
				case 5: // acercade
					intent = new Intent(hostActivity, DialogActivityAcercade.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		};

		ActionItem it = new ActionItem();
		it.setTitle(getString(R.string.aw_micuenta));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_micuenta));
		it.setOnClickListener(itemListener);
		it.setActionId(2);
		actionMenu.addActionItem(it);

		it = new ActionItem();
		it.setTitle(getString(R.string.configurar));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_configuracion));
		it.setOnClickListener(itemListener);
		it.setActionId(3);
		actionMenu.addActionItem(it);

		it = new ActionItem();
		it.setTitle(getString(R.string.aw_ayuda));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_ayuda));
		it.setOnClickListener(itemListener);
		it.setActionId(4);
		actionMenu.addActionItem(it);

		it = new ActionItem();
		it.setTitle(getString(R.string.aw_acercade));
		it.setIcon(getResources().getDrawable(R.drawable.aw_boton_acercade));
		it.setOnClickListener(itemListener);
		it.setActionId(5);
		actionMenu.addActionItem(it);

		actionMenu.setColumns(3);
		actionMenu.show();
	}
}
