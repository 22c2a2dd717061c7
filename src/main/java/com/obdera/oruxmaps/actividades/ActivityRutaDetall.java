/*
 * Shows the details of one shared track passed in the launching intent and lets the user load,
 * post and rate its comments through a track API client. Requests run through the client, whose
 * replies come back on a Handler. A small state field tells that handler which step of a chain is
 * pending: a rating is sent first, then the stored comment text, then the comment list is fetched
 * again. A progress dialog is opened before each request and closed when its reply arrives or the
 * user cancels it. The comment list is filled by an inner adapter that reads the last parsed reply
 * held by the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack.SearchTracksMessageHandler;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.CustomDialogFragment;
import unnamed.FeedbackParser;
import unnamed.Waypoint;
import unnamed.RefreshEvent;
import unnamed.SessionListener;
import unnamed.TrackApiClient;
import unnamed.ViewCleaner;
import unnamed.ScreenOrientation;
import unnamed.AlertPlayer;

public class ActivityRutaDetall extends SherlockFragmentActivity {
    private long trackId;
    private Dialog progressDialog;
    private TrackApiClient client;
    private FeedbackParser commentsParser;
    private String pendingComment;
    /**
     * Marks which request is in flight, so that a generic server reply can be routed: COMMENTING
     * is set while the rating request runs, RATING while the comment request runs, and
     * GETTING_COMMENTS while the list is being fetched.
     */
    enum CommentState {NONE, GETTING_COMMENTS, COMMENTING, RATING}
    private CommentState commentState;
    private FeedbackParser.FeedbackSummary commentsResponse;
    /**
     * Height of the scroll view taken just before the comments are requested; it is the final
     * height of the list's expand animation.
     */
    private float commentsHeight;
    /**
     * Locale.US keeps the date digits and pattern fixed whatever the device language is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * At most two decimals with no trailing zeros, e.g. 12.3456 becomes "12.35" and 5.0 becomes
     * "5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private Aplicacion app;

    /**
     * Replies from the API client arrive here on the thread that created the activity, through the
     * weak-reference handler below.
     */
    private Handler handler = new ResponseHandler(this);
    private SessionListener eventListener = new SessionListener() {
        @Override
        public void onSessionEvent(RefreshEvent event) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Aplicacion.themeResId);
        // Passing null instead of the saved bundle means the framework restores no saved fragment
        // or view state.
        super.onCreate(null);

        app = Aplicacion.instance;
        // While the application is still starting up, the activity closes at once and builds no
        // views.
        if (app.getState() == Aplicacion.AppState.INICIANDO) {
            //hay que salir si estaba iniciando
            finish();
            return;
        }
        app.applyLocale();
        // The client is given the handler, so every request it sends reports back through
        // ResponseHandler.
        client = new TrackApiClient(handler);
        commentsParser = new FeedbackParser();

       	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.main_rutadetall);
        // The "ruta" extra must be a TrackSearched or the cast throws; if it is absent the views
        // keep their layout defaults and trackId stays 0.
        Parcelable t = getIntent().getParcelableExtra("ruta");
        if (t != null) {
            showTrack((SearchTracksMessageHandler.TrackSearched) t);
        }
		// Applied after the content view is set, so it works on the fully built screen.
		ScreenOrientation.applyScreenOrientation(this);
    }

    private void showTrack(final SearchTracksMessageHandler.TrackSearched track) {
        // Kept in a field because the later steps of the comment chain run in the handler, which
        // has no access to the track object.
        trackId = track.id;
        ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
        TextView tvUser = (TextView) container.findViewById(R.id.tv_user);
        TextView tvNom = (TextView) container.findViewById(R.id.tv_name);
        TextView tvDuracio = (TextView) container.findViewById(R.id.tv_dur);
        TextView tvDificultad = (TextView) container.findViewById(R.id.tv_dificultad);
        TextView tvRate = (TextView) container.findViewById(R.id.tv_rate);
        TextView tvTipo = (TextView) container.findViewById(R.id.tv_tipo);
        TextView tvDesnivel = (TextView) container.findViewById(R.id.tv_desnivel);
        TextView tvCreada = (TextView) container.findViewById(R.id.tv_creada);
        TextView tvDistancia = (TextView) container.findViewById(R.id.tv_dist);
        TextView tvCiudad = (TextView) container.findViewById(R.id.tv_ciudad);
        ImageView ivMapa = (ImageView) container.findViewById(R.id.im_mapa);
        TextView tvDesc = (TextView) container.findViewById(R.id.tv_descripcion);
        final TextView tvComments = (TextView) container.findViewById(R.id.tv_comentarios);
        // Works as a toggle: a visible list is hidden and its pending request cancelled, otherwise
        // the comments are requested and the list is shown only once the reply arrives.
        tvComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView lv = (ListView) findViewById(R.id.list_comments);
                if (lv.getVisibility() == View.VISIBLE) {
                    hideProgress();
                    client.cancel();
                    lv.setVisibility(View.GONE);
                    tvComments.setText(R.string.ver_comentarios);
                    commentState = CommentState.NONE;
                } else {
                    // Taken before the request starts so that the animation in the handler can
                    // grow the list to this height.
                    commentsHeight = findViewById(R.id.sv).getHeight();
                    showProgress();
                    commentState = CommentState.GETTING_COMMENTS;
                    client.feedbackTrack(app.multitrackSettings.user, app.multitrackSettings.password,
                            String.valueOf(track.id), Locale.getDefault().getLanguage());
                }
            }
        });

        TextView tvComment = (TextView) container.findViewById(R.id.tv_comentar);
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a dialog with a comment field and a rating bar; nothing is sent until its
                // primary button is pressed.
                final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.aw_comment, false, true, true);
                dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
                    @Override
                    public void onPrimaryClick() {
                        EditText et = (EditText) dialog.findView(R.id.et_comment);
                        // Stored now because the comment text is only sent after the server has
                        // answered the rating request.
                        pendingComment = et.getText().toString();
                        RatingBar rb = (RatingBar) dialog.findView(R.id.rb_puntos);
                        commentState = CommentState.COMMENTING;
                        showProgress();
                        Aplicacion app = Aplicacion.instance;
                        client.rateTrack(app.multitrackSettings.user, app.multitrackSettings.password,
                                String.valueOf(track.id), String.valueOf(rb.getRating()), Locale
                                        .getDefault().getLanguage());
                    }
                });
                dialog.showDialog(getSupportFragmentManager().beginTransaction(), "", true);
            }
        });

        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
        tvDesc.setText(Html.fromHtml(track.desc));
        tvUser.setText(track.user);
        tvNom.setText(track.name);
        // timeTotal is split into hours and remaining minutes with seconds dropped, e.g. 5000
        // gives h=1 and m=(5000-3600)/60=23, shown as "01:23 h:m".
        long h = track.timeTotal / 3600;
        long m = (track.timeTotal - h * 3600) / 60;
        tvDuracio.setText(String.format("%02d:%02d h:m", h, m));
        // difficulty and type are used as array indexes, so a value outside the resource array
        // throws ArrayIndexOutOfBoundsException.
        tvDificultad.setText(getResources().getStringArray(R.array.entries_list_difficult)[track.difficulty]);
        tvRate.setText(String.valueOf(track.rate));
        tvTipo.setText(getResources().getStringArray(R.array.entries_list_ruta_tipo)[track.type]);
        // track.time is in seconds and is turned into milliseconds for Date; 1000L keeps the
        // product a long so it cannot overflow an int.
        tvCreada.setText(dateFormat.format(new Date(track.time * 1000L)));
        // Distance and climb are multiplied by the user's unit factors before formatting, e.g.
        // 12.3456 with a factor of 1 shows "12.35" followed by the unit.
        tvDistancia.setText(decimalFormat.format(track.disTotal * Aplicacion.instance.settings.distanceFactor) + Aplicacion.instance.settings.distanceUnit);
        tvDesnivel.setText(decimalFormat.format(track.altGain * Aplicacion.instance.settings.altitudeFactor) + Aplicacion.instance.settings.altitudeUnit);
        tvCiudad.setText(track.city);

        //mapas
        if (track.mapTrack != null) {
            // The bitmap is read again after prepareBitmap. If it is still null the map image is
            // hidden.
            if (track.mapTrack.bitmap == null) {
                track.mapTrack.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO);
            }
            if (track.mapTrack.bitmap != null) {
                ivMapa.setVisibility(View.VISIBLE);
                ivMapa.setImageBitmap(track.mapTrack.bitmap);
            } else {
                ivMapa.setVisibility(View.GONE);
            }
        } else {
            ivMapa.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        // An indeterminate dialog that the user may cancel; each call replaces the reference, so
        // only the latest dialog can later be dismissed through this field.
        progressDialog = ProgressDialog.show(this, null, getText(R.string.conectando_), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog also stops the client request, so no reply for it reaches
                // the handler.
                Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
                client.cancel();
            }
        });
    }

    /**
     * Any exception from dismiss, including the one raised when no dialog has been shown yet, is
     * ignored.
     */
    private void hideProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id 1 given here is the one onOptionsItemSelected matches to return result code
        // 333.
        final com.actionbarsherlock.view.MenuItem item1 = menu.addSubMenu(1, 1, 0, "").getItem();
        item1.setIcon(R.drawable.aw_boton_maestro);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        int itemId = item.getItemId();
        // Vibration happens for every item, including those passed on to the superclass.
        if (app.settings.vibrateOnTouch) {
            AlertPlayer.vibrateShort();
        }

        switch(itemId) {
            case 1:
                // Unlike the home button, this item closes the activity with result code 333 for
                // the caller.
                setResult(333);
                finish();
                ok = true;
                break;

            case android.R.id.home:
                finish();
                ok = true;
            break;

            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }

        return ok;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the subscribe in onResume, so the listener is registered only while the
        // activity is in the foreground.
        Aplicacion.instance.getTrackStore().unsubscribe(RefreshEvent.TYPE, eventListener);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aplicacion.instance.getTrackStore().subscribe(RefreshEvent.TYPE, eventListener);
        FlurryAgent.setReportLocation(false);
        // An analytics session resumed within 3 * 60 * 1000 = 180000 ms is counted as the same
        // session.
        FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still open so it does not outlive the activity's window.
        if (progressDialog != null) {
            hideProgress();
            progressDialog = null;
        }
        ViewCleaner.clean(findViewById(android.R.id.content));
        super.onDestroy();
    }

    /**
     * Holds the activity only weakly, so queued replies do not keep a destroyed activity in
     * memory.
     */
    static class ResponseHandler extends Handler {
        private final WeakReference<ActivityRutaDetall> activityRef;

        public ResponseHandler(ActivityRutaDetall activity) {
            activityRef = new WeakReference<ActivityRutaDetall>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityRutaDetall activity = activityRef.get();
            // Replies that arrive after the activity has been collected or is finishing are
            // dropped.
            if(activity == null || activity.isFinishing()) {
                return;
            }
            // These two fixed message codes only show a result toast and close the dialog; they
            // neither parse a reply nor change the comment state.
            if (msg.what == 0x0FFFF002) {
                Toast.makeText(activity, R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
                try {activity.progressDialog.dismiss();}catch (Exception e){}
            } else if (msg.what == 0x0FFFF001) {
                Toast.makeText(activity, R.string.msg_trck_ok, Toast.LENGTH_LONG).show();
                try {activity.progressDialog.dismiss();}catch (Exception e){}
            } else {
                // Every other message carries the server's reply text under the "RESPONSE" key,
                // and the comment state decides what to do with it.
                String r = msg.getData().getString("RESPONSE");
                activity.hideProgress();
                // Cleared so that onDestroy does not try to dismiss this dialog again.
                activity.progressDialog = null;
                FeedbackParser.FeedbackSummary r2;
                try {
                    // A parse failure and a null result both end the chain with the same error
                    // toast and leave commentState as it was.
                    r2 = activity.commentsParser.parse(r);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.error_irrecuperable, Toast.LENGTH_LONG).show();
                    return;
                }
                if (r2 == null) {
                    Toast.makeText(activity, R.string.error_irrecuperable, Toast.LENGTH_LONG).show();
                } else {
                    if (activity.commentState == CommentState.GETTING_COMMENTS) {
                        final ListView lv = (ListView) activity.findViewById(R.id.list_comments);
                        // The list is only shown when at least one comment came back; an empty or
                        // missing list resets the toggle text and shows a "no comments" toast
                        // instead.
                        if (lv != null && r2.feedback != null && !r2.feedback.isEmpty()) {
                            lv.setAdapter(activity.new CommentsAdapter(activity));
                            activity.commentsResponse = r2;
                            Animation an = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    super.applyTransformation(interpolatedTime, t);
                                    // The list height grows linearly with the animation, e.g. at
                                    // interpolatedTime 0.5 with commentsHeight 800 the list is 400
                                    // px tall.
                                    lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)(activity.commentsHeight*interpolatedTime)));
                                }
                            };
                            lv.setVisibility(View.VISIBLE);
                            an.setDuration(500);
                            lv.startAnimation(an);
                            TextView tvComments = (TextView) activity.findViewById(R.id.tv_comentarios);
                            tvComments.setText(activity.getString(R.string.aw_oculta_comments));
                        } else {
                            TextView tvComments = (TextView) activity.findViewById(R.id.tv_comentarios);
                            tvComments.setText(activity.getString(R.string.ver_comentarios));
                            activity.app.showToast(R.string.aw_no_comments, Toast.LENGTH_LONG);
                        }
                        activity.commentState = CommentState.NONE;
                    } else if (activity.commentState == CommentState.COMMENTING) {
                        // After the rating reply, the stored text is sent as a comment; with empty
                        // text no further request is sent and the state stays COMMENTING.
                        if (activity.pendingComment != null && activity.pendingComment.length() > 0) {
                            activity.showProgress();
                            activity.client.commentTrack(activity.app.multitrackSettings.user,
                                    activity.app.multitrackSettings.password,
                                    String.valueOf(activity.trackId),
                                    activity.pendingComment,
                                    Locale.getDefault().getLanguage());
                            activity.commentState = CommentState.RATING;
                        }
                    } else if (activity.commentState == CommentState.RATING) {
                        // After the comment reply the comment list is fetched again, and that
                        // reply then goes through the GETTING_COMMENTS branch above.
                        activity.showProgress();
                        activity.commentState = CommentState.GETTING_COMMENTS;
                        activity.client.feedbackTrack(activity.app.multitrackSettings.user,
                                activity.app.multitrackSettings.password,
                                String.valueOf(activity.trackId),
                                Locale.getDefault().getLanguage());
                        activity.commentState = CommentState.GETTING_COMMENTS;
                    }
                }
            }
        }
    }

    /**
     * Reads the activity's commentsResponse directly, so the adapter shows whatever reply was
     * stored last.
     */
    class CommentsAdapter extends BaseAdapter {
        public CommentsAdapter(Context context) {
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the Feedback for a row is stored on that row's view tag
            // in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Gives zero rows until a reply with a feedback list has been stored.
            return commentsResponse != null && commentsResponse.feedback != null ? commentsResponse.feedback.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their texts and rating are reset below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.aw_commentslist, null);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.tv_user);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tv_fecha);
            TextView tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
            RatingBar rb = (RatingBar) convertView.findViewById(R.id.rb_puntos);
            if (commentsResponse != null && commentsResponse.feedback != null) {
                FeedbackParser.Feedback feedback = commentsResponse.feedback.get(position);
                tvName.setText(feedback.name);
                tvComment.setText(feedback.comment);
                rb.setRating(feedback.rating);
                // created is in seconds, as with the track date, and is shown in the same
                // yyyy-MM-dd format.
                tvDate.setText(dateFormat.format(new Date(feedback.created * 1000L)));
                convertView.setTag(feedback);
            }
            return convertView;
        }
    }
}
