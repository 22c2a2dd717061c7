/*
 * Lists the user's shared tracks fetched by a remote search and shows a points summary above them.
 * onCreate starts one asynchronous search and a cancelable progress dialog. The reply comes back
 * as a Message to a static handler, which parses it and sorts the tracks. Only for one specific
 * account inside an application-defined time window does it pick at most one track per day, score
 * each pick and build the summary. The picks fill the tracks list that the inner adapter renders,
 * and the state field gates the handler so a cancelled or already handled search is ignored. While
 * the fragment is resumed, refresh events from the track store redraw the list.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack.SearchTracksMessageHandler;
import com.obdera.oruxmaps.modelo.Friend;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackSearchFragment extends SherlockListFragment {
	private TrackApiClient apiClient;
	private SearchTracksMessageHandler tracksHandler;
	private StatsParser trackData;
	private StatsParser.StatsResult summary;
	private ProgressDialog progressDialog;
	private StoppableThread pendingTask;
	/**
	 * Set to TRACKS while a search is pending; the handler acts only in that state and resets it
	 * to NONE, as does cancelling the progress dialog.
	 */
	private TrackSearchFragment.SearchMode state = TrackSearchFragment.SearchMode.NONE;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private DecimalFormat distanceFormat = new DecimalFormat("#.##");
	private DecimalFormat pointsFormat = new DecimalFormat("#.#");
	/**
	 * Given to TrackApiClient in onCreate as the target for the search reply.
	 */
	private Handler handler = new TrackSearchFragment.TrackSearchHandler(this);
	/**
	 * Backing list for the adapter; the handler clears and refills this same instance, so the
	 * adapter never needs a new reference.
	 */
	private ArrayList<SearchTracksMessageHandler.TrackSearched> tracks = new ArrayList();
	private View rootView;
	/**
	 * Subscribed in onResume and removed in onPause, so refresh events only redraw the list while
	 * the fragment is in the foreground.
	 */
	private SessionListener updateListener = new SessionListener() {
		@Override
		public void onSessionEvent(RefreshEvent evt) {
			((TrackSearchFragment.TrackListAdapter) TrackSearchFragment.this.getListAdapter()).notifyDataSetChanged();
		}
	};
	/**
	 * Formatted points total kept so showSummary can put it back after the view is recreated.
	 */
	private String pointsText;

	public TrackSearchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Aplicacion.instance.loadMultitrack();
		this.apiClient = new TrackApiClient(this.handler);
		this.tracksHandler = new SearchTracksMessageHandler();
		this.trackData = new StatsParser();
		this.showProgress();
		this.state = TrackSearchFragment.SearchMode.TRACKS;
		// Credentials come from the multitrack settings loaded just above; the call returns before
		// the reply, which TrackSearchHandler handles while state is TRACKS.
		this.apiClient.searchTrack(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, "", "", Aplicacion.instance.multitrackSettings.user, "", "", "", "", "", "", "", "", "100000", Locale.getDefault().getLanguage());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.friend_tracks_picker2, container, false);
		// The adapter reads the tracks field directly, so tracks loaded before the view existed
		// show at once, and a summary kept from an earlier reply is redrawn here.
		this.setListAdapter(new TrackSearchFragment.TrackListAdapter());
		if (this.summary != null) {
			this.showSummary(this.summary);
		}

		this.rootView.findViewById(R.id.lo_boton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View mlv = TrackSearchFragment.this.getListView();
				// 0 is VISIBLE and 8 is GONE: each tap swaps the list and the summary panel
				// between shown and hidden.
				mlv.setVisibility(mlv.getVisibility() == 0?8:0);
				View lo = TrackSearchFragment.this.rootView.findViewById(R.id.lo);
				lo.setVisibility(lo.getVisibility() == 0?8:0);
				View lo_boton = TrackSearchFragment.this.rootView.findViewById(R.id.lo_boton);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)lo_boton.getLayoutParams();
				// 48 is Gravity.TOP and 80 is Gravity.BOTTOM, so the toggle button jumps to the
				// opposite edge on each tap.
				layoutParams.gravity = layoutParams.gravity == 48?80:48;
				lo_boton.setLayoutParams(layoutParams);
			}
		});
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		ViewCleaner.clean(this.rootView);
		super.onDestroy();
	}

	public void showSummary(StatsParser.StatsResult track) {
		// Needs rootView, so it only works once the view exists; a result without a friend, as
		// built outside the scoring branch, leaves the summary untouched.
		if (track != null && track.friend != null) {
			View root = this.rootView;
			TextView tv_displayName = (TextView) root.findViewById(R.id.tv_rutas);
			TextView tv_dist = (TextView) root.findViewById(R.id.tv_dist);
			TextView tv_dur = (TextView) root.findViewById(R.id.tv_dur);
			TextView tv_puntos = (TextView) root.findViewById(R.id.tv_puntos);
			TextView tv_desc = (TextView) root.findViewById(R.id.tv_desc);
			tv_puntos.setText(this.pointsText);
			tv_displayName.setText(String.valueOf(track.friend.score));
			// Distance is scaled by the user's unit factor and suffixed with the unit name.
			tv_dist.setText(this.distanceFormat.format(track.friend.distance * Aplicacion.instance.settings.distanceFactor) + Aplicacion.instance.settings.distanceUnit);
			long dur = track.friend.lastSeen;
			// lastSeen is treated as seconds and split into hours and leftover minutes: 5430 gives
			// 1 hour with 1830 seconds left, which is 30 minutes, shown as 01:30 h:m.
			long hours = dur / 3600L;
			dur -= hours * 3600L;
			long minutes = dur / 60L;
			tv_dur.setText(String.format("%02d:%02d h:m", new Object[]{Long.valueOf(hours), Long.valueOf(minutes)}));
		}

	}

	private void showProgress() {
		// Indeterminate and cancelable; cancelling it is the only path in this fragment that
		// aborts a search.
		this.progressDialog = ProgressDialog.show(this.getActivity(), (CharSequence) null, this.getText(R.string.conectando_), true, true);
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_, 1);
				TrackSearchFragment.this.apiClient.cancel();
				// Resetting state makes the handler drop any reply that still arrives.
				TrackSearchFragment.this.state = TrackSearchFragment.SearchMode.NONE;
				if (TrackSearchFragment.this.pendingTask != null) {
					TrackSearchFragment.this.pendingTask.requestStop();
				}

			}
		});
	}

	private void hideProgress() {
		// Any exception from dismiss is swallowed so hiding the progress never breaks reply
		// handling.
		try {
			this.progressDialog.dismiss();
		} catch (Exception e) {
			;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Aplicacion.instance.getTrackStore().unsubscribe(RefreshEvent.TYPE, this.updateListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.rootView != null) {
			// The adapter only exists after onCreateView, hence the rootView check; the redraw
			// picks up changes made while paused.
			TrackSearchFragment.TrackListAdapter adapter = (TrackSearchFragment.TrackListAdapter) this.getListAdapter();
			adapter.notifyDataSetChanged();
		}

		Aplicacion.instance.getTrackStore().subscribe(RefreshEvent.TYPE, this.updateListener);
	}

	class TrackListAdapter extends BaseAdapter {
		public TrackListAdapter() {
		}

		@Override
		public int getCount() {
			return TrackSearchFragment.this.tracks.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position; the track itself is reachable through the
			// row's tag set in getView.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				// Rows are reused by the ListView, so every field below is rewritten for each
				// position.
				convertView = TrackSearchFragment.this.getActivity().getLayoutInflater().inflate(R.layout.aw_down_tracklist2, (ViewGroup) null);
			}

			TextView tv_displayName = (TextView) convertView.findViewById(R.id.tv_user);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView dur = (TextView) convertView.findViewById(R.id.tv_dur);
			TextView diff = (TextView) convertView.findViewById(R.id.tv_dificultad);
			TextView rate = (TextView) convertView.findViewById(R.id.tv_rate);
			TextView tipo = (TextView) convertView.findViewById(R.id.tv_tipo);
			TextView desnivel = (TextView) convertView.findViewById(R.id.tv_desnivel);
			TextView creada = (TextView) convertView.findViewById(R.id.tv_creada);
			TextView dist = (TextView) convertView.findViewById(R.id.tv_dist);
			TextView ciudad = (TextView) convertView.findViewById(R.id.tv_ciudad);
			TextView sitios = (TextView) convertView.findViewById(R.id.tv_sitios);
			ImageView mapa = (ImageView) convertView.findViewById(R.id.im_mapa);
			SearchTracksMessageHandler.TrackSearched trk = (SearchTracksMessageHandler.TrackSearched) TrackSearchFragment.this.tracks.get(position);
			// weight is the per-track score assigned in the handler.
			tv_displayName.setText("   " + TrackSearchFragment.this.pointsFormat.format(trk.weight) + " pts.");
			tv_name.setText(trk.name);
			// timeTotal is in seconds and is split like the summary duration: 7260 gives 2 hours
			// and 1 minute, shown as 02:01 h:m.
			long dur1 = trk.timeTotal;
			long hours = dur1 / 3600L;
			dur1 -= hours * 3600L;
			long minutes = dur1 / 60L;
			dur.setText(String.format("%02d:%02d h:m", new Object[]{Long.valueOf(hours), Long.valueOf(minutes)}));
			// difficulty, and type below, index straight into resource string arrays, so they must
			// lie within those arrays' bounds.
			diff.setText(TrackSearchFragment.this.getResources().getStringArray(R.array.entries_list_difficult)[trk.difficulty]);
			rate.setText(TrackSearchFragment.this.distanceFormat.format(trk.rate) + " (" + trk.rateCount + " " + TrackSearchFragment.this.getString(R.string.aw_comentarios) + " )");
			tipo.setText(TrackSearchFragment.this.getResources().getStringArray(R.array.entries_list_ruta_tipo)[trk.type]);
			// time is in seconds since the epoch, hence the factor of 1000 for Date.
			creada.setText(TrackSearchFragment.this.dateFormat.format(new Date(trk.time * 1000L)));
			dist.setText(TrackSearchFragment.this.distanceFormat.format(trk.disTotal * Aplicacion.instance.settings.distanceFactor) + Aplicacion.instance.settings.distanceUnit);
			// Altitude gain uses the separate altitude factor and unit.
			desnivel.setText(TrackSearchFragment.this.distanceFormat.format(trk.altGain * Aplicacion.instance.settings.altitudeFactor) + Aplicacion.instance.settings.altitudeUnit);
			ciudad.setText(trk.city);
			sitios.setText(String.valueOf(trk.wp));
			// Rows are recycled, so visibility is set on every path. The image is shown only when
			// a bitmap is present after loadBitmap.
			if (trk.mapTrack != null) {
				if (trk.mapTrack.bitmap == null) {
					// The bitmap is prepared on first display and kept on the track object, so
					// later rebinds reuse it.
					trk.mapTrack.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
				}

				if (trk.mapTrack.bitmap != null) {
					mapa.setVisibility(0);
					mapa.setImageBitmap(trk.mapTrack.bitmap);
				} else {
					mapa.setVisibility(8);
				}
			} else {
				mapa.setVisibility(8);
			}

			// The track is stored as the row's tag so it can be recovered from the row view.
			convertView.setTag(trk);
			return convertView;
		}
	}

	/**
	 * Static and holding only a weak reference, so a queued reply does not keep a destroyed
	 * fragment alive.
	 */
	static class TrackSearchHandler extends Handler {
		private final WeakReference<TrackSearchFragment> fragmentRef;

		public TrackSearchHandler(TrackSearchFragment fragment) {
			this.fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			TrackSearchFragment fragment = (TrackSearchFragment) this.fragmentRef.get();
			if (fragment != null) {
				// Replies arriving after the activity is gone or finishing are dropped before any
				// view is touched.
				if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
					return;
				}
				Bundle data = msg.getData();
				String response = data.getString("RESPONSE");
				// Only a pending track search is handled; a cancelled or finished one has state
				// NONE.
				if (fragment.state == TrackSearchFragment.SearchMode.TRACKS) {
					fragment.hideProgress();
					SearchTracksMessageHandler.SearchResponse resp = null;
					try {
						resp = fragment.tracksHandler.parseResponse(response);
						// A null parse result and a parse exception both end with the same error
						// toast and no list update.
						if (resp == null) {
							Toast.makeText(fragment.getActivity(), R.string.error_irrecuperable, 1).show();
							return;
						}
					} catch (Exception e) {
						Toast.makeText(fragment.getActivity(), R.string.error_irrecuperable, 1).show();
						return;
					}

					StatsParser.StatsResult t = fragment.trackData.new StatsResult();
					// Sorts newest first, since rhs.time - lhs.time is positive when rhs is later.
					Collections.sort(resp.tracks, new Comparator() {
						@Override
						public int compare(Object lhs, Object rhs) {
							return this.compareDates((SearchTracksMessageHandler.TrackSearched) lhs, (SearchTracksMessageHandler.TrackSearched) rhs);
						}

						public int compareDates(SearchTracksMessageHandler.TrackSearched lhs, SearchTracksMessageHandler.TrackSearched rhs) {
							return (int) (rhs.time - lhs.time);
						}
					});
					List tmp = new ArrayList();
					// Scoring and the summary only happen for one specific account, either as the
					// signed-in user or among the friend names; otherwise tmp stays empty and the
					// list is cleared.
					if (Aplicacion.instance.multitrackSettings != null && Aplicacion.instance.multitrackSettings.user != null && Aplicacion.instance.multitrackSettings.user.equals("contest.account@example.com") || FriendManager.friendNames.contains("contest.account@example.com")) {
						Calendar cal = Calendar.getInstance();
						int prevmonth = -1;
						int prevday = -1;
						double prevdist = 0.0D;
						double requiredCount = 0.0D;
						long tim = System.currentTimeMillis();
						// The current time must fall inside a window bounded by two application
						// constants, and each track must fall in a narrower window of track times
						// and be shared.
						if (tim > Aplicacion.start2016Millis && tim < Aplicacion.start2017Millis) {
							TextView tv_puntos = (TextView) fragment.rootView.findViewById(R.id.tv_puntos);
							double _km = 0.0D;
							int _sitios = 0;
							int count = 0;
							long _time = 0L;
							SearchTracksMessageHandler.TrackSearched prevSelected = null;

							// At most one track per day is kept: the longest one of that day
							for (int index = resp.tracks.size() - 1; index >= 0; --index) {
								// Walking backwards over the newest-first list visits tracks from
								// oldest to newest, so same-day tracks arrive one after another
								// and only the last pick needs comparing.
								SearchTracksMessageHandler.TrackSearched trackedSelectedBefore = (SearchTracksMessageHandler.TrackSearched) resp.tracks.get(index);
								if (trackedSelectedBefore.time >= Aplicacion.start2016AprilSeconds && trackedSelectedBefore.time < Aplicacion.start2016MaySeconds && trackedSelectedBefore.shared > 0) {
									cal.clear();
									cal.setTimeInMillis(trackedSelectedBefore.time * 1000L);
									boolean select = false;
									// Calendar fields 5 and 2 are DAY_OF_MONTH and MONTH. A longer
									// track on the same day replaces the previous pick, whose
									// distance, points, waypoints, time and count are subtracted
									// first; a shorter or equal one is skipped.
									if (cal.get(5) == prevday && cal.get(2) == prevmonth) {
										if (trackedSelectedBefore.disTotal > prevdist && prevSelected != null) {
											prevSelected.selected = false;
											_km -= prevSelected.disTotal;
											requiredCount -= prevSelected.weight;
											prevSelected.weight = 0.0D;
											tmp.remove(prevSelected);
											_sitios -= prevSelected.wp;
											_time -= prevSelected.timeTotal;
											--count;
											select = true;
										}
									} else if (trackedSelectedBefore.disTotal > 0.0D) {
										select = true;
									}

									if (select) {
										tmp.add(trackedSelectedBefore);
										trackedSelectedBefore.selected = true;
										prevday = cal.get(5);
										prevmonth = cal.get(2);
										_km += trackedSelectedBefore.disTotal;
										// Points are 2 per day plus 1 per 10000 distance units: a
										// track with disTotal 15000 scores 2 + 1.5 = 3.5.
										trackedSelectedBefore.weight = 2.0D + trackedSelectedBefore.disTotal * 1.0E-4D;
										requiredCount += trackedSelectedBefore.weight;
										// prevdist changes only on selection, so later same-day
										// tracks are compared against the current pick.
										prevdist = trackedSelectedBefore.disTotal;
										++count;
										_sitios += trackedSelectedBefore.wp;
										_time += trackedSelectedBefore.timeTotal;
										prevSelected = trackedSelectedBefore;
									}
								}
							}

							// Totals of the kept tracks feed the Friend record that showSummary
							// renders.
							t.friend = new Friend(Aplicacion.instance.multitrackSettings.nick, -1, count, _sitios, Aplicacion.instance.multitrackSettings.user, _km, _time, Aplicacion.instance.multitrackSettings.url, false);
							fragment.pointsText = fragment.pointsFormat.format(requiredCount) + " " + fragment.getString(R.string.puntos);
							tv_puntos.setText(fragment.pointsText);
						}
					}

					fragment.showSummary(t);
					// Kept so onCreateView can redraw the summary if the view is rebuilt.
					fragment.summary = t;
					fragment.tracks.clear();
					// tmp was built oldest first, so reversing it puts the newest day at the top.
					Collections.reverse(tmp);
					fragment.tracks.addAll(tmp);
					((TrackSearchFragment.TrackListAdapter) fragment.getListAdapter()).notifyDataSetChanged();
					if (fragment.tracks.size() == 0) {
						Aplicacion.instance.showToast(R.string.aw_no_data_found, 1);
					}

					// Resetting state marks the search as handled, so a repeated reply is ignored.
					fragment.state = TrackSearchFragment.SearchMode.NONE;
				}
			}
		}
	}

	static enum SearchMode {
		MYDATA,
		TRACKS,
		NONE;

	}
}
