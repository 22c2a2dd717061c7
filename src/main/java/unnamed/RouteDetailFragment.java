/*
 * Shows one route's details (distance, a duration or elevation difference, a date or city, a
 * waypoint count, up to two description parts and a cover flow of media) taken from the hosting
 * activity's getRoute. For MISRUTAS routes with a positive creationTime, it also fetches, adds and
 * deletes remote comments and ratings through TrackApiClient. Each request is started after
 * showLoading with the state field set to match. The static RouteHandler receives every reply,
 * dismisses the dialog, parses it with FeedbackParser and acts on state. Adding a comment is a
 * chain: the rating goes first, then the comment text, then the feedback is reloaded.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRutaVistaSelector;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.polidea.coverflow.CoverFlow;

public class RouteDetailFragment extends SherlockFragment implements RefreshListener {
    /**
     * Tells RouteHandler what the request in flight was, since every reply arrives at the same
     * handleMessage and is read through this value alone.
     */
    enum State {
        NONE, GETTING_COMMENTS, COMMENTING, RATING, DELETING_COMMENT
    }

    private TextView titleView;
    private TextView descrView;
    private TextView descr2View;
    private View descriptionSeparator;

    private FeedbackParser parser;
    private ActivityRutaVistaSelector activity;
    /**
     * Up to two decimals with no trailing zeros, e.g. 12.3456 becomes "12.35" and 5.0 becomes "5".
     */
    private DecimalFormat format1 = new DecimalFormat("#.##");
    /**
     * Pads to at least two digits, e.g. 5 becomes "05"; values of 100 or more print in full.
     */
    private final DecimalFormat format2 = new DecimalFormat("00");
    /**
     * Pinned to Locale.US so the date digits and pattern do not change with the device locale.
     */
    private SimpleDateFormat parser2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Shared by showLoading, dismissLoading and RouteHandler; the handler sets it to null after
     * each reply.
     */
    private Dialog progressDialog;

    private TrackApiClient routeApi;
    private Aplicacion app;
    private Handler handler;
    /**
     * Copied from track.creationTime in refreshRoute; the handler uses it as the remote route id
     * for the follow-up comment and feedback requests.
     */
    private long routeId;
    private State state;
    private FeedbackParser.FeedbackSummary commentsData;
    /**
     * Height of the scroll view, captured just before comments are requested; the list expands to
     * this height.
     */
    private float commentsHeight;
    /**
     * Set when a delete is confirmed, and removed from commentsData when the delete reply reports
     * error 0.
     */
    private FeedbackParser.Feedback selectedComment;
    private View rootView2;
    /**
     * Comment text held from the dialog until the rating reply arrives, and then sent by the
     * handler.
     */
    private String pendingComment;

    public RouteDetailFragment() {
        app = Aplicacion.instance;
    }

    /**
     * Calls ScreenOrientation.applyScreenOrientation and then shows a cancellable, indeterminate
     * dialog. Cancelling it shows a toast, cancels the request and sets the orientation back to
     * unspecified.
     */
    private void showLoading() {
        ScreenOrientation.applyScreenOrientation(getActivity());
        progressDialog = ProgressDialog.show(activity, null, getText(R.string.conectando_), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dia) {
                Aplicacion.instance.showToast(R.string.noconectando_, Toast.LENGTH_LONG);
                routeApi.cancel();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /**
     * Any exception is ignored, including a NullPointerException when the handler has already set
     * progressDialog to null. If dismiss throws, the orientation reset is skipped as well.
     */
    private void dismissLoading() {
        try { 
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception ex) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // The host must be an ActivityRutaVistaSelector, or this cast throws ClassCastException.
        activity = (ActivityRutaVistaSelector) getActivity();
        parser = new FeedbackParser();
        // The API client posts its replies to this handler. The handler only holds a weak
        // reference to the fragment.
        handler = new RouteHandler(this);
        routeApi = new TrackApiClient(handler);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because refreshRoute, RouteHandler, the comment listeners and onDestroy
        // all look views up through it.
        rootView2 = inflater.inflate(R.layout.main_rutadata, container, false);
        // club logo
        IconHelper.setCurrentIcon((ImageView) rootView2.findViewById(R.id.im_logo_club));
       
        // The site-title view is hidden. titleView is then reassigned to the header view, which
        // refreshRoute colours and fills.
        titleView = (TextView) rootView2.findViewById(R.id.textoSitio);
        titleView.setVisibility(View.GONE);
        titleView = (TextView) rootView2.findViewById(R.id.texto_cabecera);

        descrView = (TextView) rootView2.findViewById(R.id.descripcion);
        descr2View = (TextView) rootView2.findViewById(R.id.descripcion2);
        descriptionSeparator = rootView2.findViewById(R.id.separator);

        // Covers are only built when a route is present. onResume also returns early without one.
        if (activity.getRoute() != null) {
            CoverFlow ava = (CoverFlow) rootView2.findViewById(R.id.coverflow);
            loadCovers(ava, false);
        }
        return rootView2; 
    }

    /**
     * Builds a CoverAdapter from the track's waypoints with both sides set to density times 100,
     * e.g. density 2.0 gives 200. With no covers, the flow is hidden, and club routes show a
     * default photo instead.
     */
    private void loadCovers(CoverFlow ava, boolean isIntern) {
        Track t = activity.getRoute();
   
        BaseAdapter cad = new CoverAdapter(t.waypoints, Aplicacion.instance.settings.density*100, Aplicacion.instance.settings.density*100,t.storage);
              
        int nc = cad.getCount(); 
        if (nc> 0) {
            ava.setAdapter(cad);
            // With one cover the first item is selected, and with two or more the second one is,
            // e.g. nc = 3 selects index 1.
            ava.setSelection(nc<2?0:1, true);
            setCoverListeners(ava);
        } else {
            ava.setVisibility(View.GONE);
            if (t.storage == TrackDatabase.DbLocation.RUTAS_CLUB || t.storage == TrackDatabase.DbLocation.RUTAS_CLUBS_AW) {
                LinearLayout ll = (LinearLayout) rootView2.findViewById(R.id.ll_caca2);
                ll.setVisibility(View.VISIBLE);
                ImageView iv1 = (ImageView) ll.findViewById(R.id.iv_foto1);
                iv1.setImageResource(R.drawable.aw_foto_defecto);
                ImageView iv2 = (ImageView) ll.findViewById(R.id.iv_foto2);
                try {
                    // The club icon is looked up in ClubDirectory.clubs by t.comments. Any failure
                    // of that lookup is ignored, which leaves the second image unchanged.
                    iv2.setImageResource(ClubDirectory.clubs.get(t.comments).iconId);
                } catch (Exception ex) { }
            }

        }
        
    }

    private void setCoverListeners(final CoverFlow a) {
        a.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the clicked position. A null extension means that cover has nothing to
                // open.
                MediaAttachment wpExt = ((CoverAdapter)a.getAdapter()).getExtension(arg2);

                if (wpExt != null)
                    wpExt.open(activity,activity.getRoute().storage);
            }
        });
        
        // The selection callbacks are left empty.
        a.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    public void onPause() { 
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity.getRoute() == null)
            return;

        CoverFlow ava = (CoverFlow) rootView2.findViewById(R.id.coverflow);
        // Builds the covers here only if onCreateView did not, e.g. when no route existed at that
        // time.
        if (ava.getAdapter() == null) {
            loadCovers(ava, false);
        }
        refreshRoute();
    }

    /**
     * Fills every data view from the current route. It runs on each resume and refresh, so it also
     * re-attaches the comment listeners each time.
     */
    private void refreshRoute() {
        View ruta_data = rootView2.findViewById(R.id.ruta_data);

        TextView tviewsites = (TextView) ruta_data.findViewById(R.id.tv_sitios);
        TextView tviewdist = (TextView) ruta_data.findViewById(R.id.tv_dist);
        TextView tviewdur = (TextView) ruta_data.findViewById(R.id.tv_dur);
        TextView tviewfech = (TextView) ruta_data.findViewById(R.id.tv_fecha);
        final Track track = activity.getRoute();
        routeId = track.creationTime;
        // The stored distance is scaled by the user's distanceFactor before formatting, e.g. 10 ×
        // 0.5 gives "5" followed by the unit.
        tviewdist.setText(format1.format(track.distance * app.settings.distanceFactor) + " "+app.settings.distanceUnit);

        if (track.storage == TrackDatabase.DbLocation.MISRUTAS) {
            tviewfech.setText(parser2.format(track.createdAt));  
            long diff = track.duration;
            // Splits the duration in milliseconds into h:m:s, e.g. 3,725,000 ms gives 1 h, then
            // 125,000 ms left gives 2 min, then 5,000 ms gives 5 s, shown as "01:02:05".
            long diffHours = diff / (60 * 60 * 1000);
            long diffMin = (diff - ((diffHours) * 60 * 60 * 1000)) / (60 * 1000);
            long diffSec = (diff - ((diffHours) * 60 * 60 * 1000) - (diffMin * 60 * 1000)) / 1000;
            tviewdur.setText(format2.format(diffHours) + ":" + format2.format(diffMin) + ":" + format2.format(diffSec));
            
            // manejamos los comentarios
            if (track.creationTime>0) {
                // The comments section is only shown for MISRUTAS routes whose creationTime is
                // positive, because creationTime is sent as the remote route id.
                rootView2.findViewById(R.id.comments).setVisibility(View.VISIBLE);
                final TextView commentsLink = (TextView) rootView2.findViewById(R.id.tv_comentarios);
            
                // listener de comentario
                commentsLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListView comlist = (ListView) rootView2.findViewById(R.id.list_comments);
                        View puntos = rootView2.findViewById(R.id.ll_puntos);
                        // The link toggles. If the list is open, it closes it, cancels any pending
                        // request and resets state to NONE. Otherwise it starts a GETTING_COMMENTS
                        // request.
                        if (comlist.getVisibility() == View.VISIBLE) {
                            dismissLoading();
                            routeApi.cancel();
                            // ocultamos los comentarios
                            comlist.setVisibility(View.GONE);
                            puntos.setVisibility(View.GONE);
                            commentsLink.setText(R.string.ver_comentarios);
                            state = State.NONE;
                        } else {
                            // The height is read before loading starts, so the expand animation
                            // can use it when the reply arrives.
                            commentsHeight = rootView2.findViewById(R.id.scrollView1).getHeight();
                            showLoading();
                            puntos.setVisibility(View.VISIBLE);
                            state = State.GETTING_COMMENTS;
                            routeApi.feedbackTrack(app.multitrackSettings.user, app.multitrackSettings.password, String.valueOf(track.creationTime), Locale.getDefault().getLanguage());
                        }
                    }
                });

                // boton de comentario
                TextView comentar = (TextView) rootView2.findViewById(R.id.tv_comentar);
                // The comment button is hidden when track.name equals the logged-in user, so a
                // user cannot comment on a route under their own name.
                if (track.name.equals(app.multitrackSettings.user)) {
                    comentar.setVisibility(View.GONE);
                } else {
                    comentar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On confirm, the text and rating are read from the dialog. Only the
                            // rating is sent now, with state COMMENTING; the handler sends the
                            // text after the rating reply.
                            final CustomDialogFragment dialog = CustomDialogFragment.newInstance(R.layout.aw_comment, false, true, true);
                            dialog.setPrimaryListener(new CustomDialogFragment.PrimaryClickListener() {
                                @Override
                                public void onPrimaryClick() {
                                    final EditText edit = (EditText) dialog.findView(R.id.et_comment);
                                    pendingComment = edit.getText().toString();
                                    RatingBar rb = (RatingBar) dialog.findView(R.id.rb_puntos);
                                    state = State.COMMENTING;
                                    showLoading();
                                    // The float rating is sent as text, e.g. 3.5 is sent as "3.5".
                                    routeApi.rateTrack(Aplicacion.instance.multitrackSettings.user, Aplicacion.instance.multitrackSettings.password, String.valueOf(track.creationTime), String.valueOf(rb.getRating()), Locale.getDefault().getLanguage());
                                }
                            });
                            dialog.showDialog(activity.getSupportFragmentManager().beginTransaction(), "", true);
                        }
                    });                
                }
            }
        } else {
            // other sources show the city and the elevation difference
            ((TextView)ruta_data.findViewById(R.id.tv_fecha_data)).setText(R.string.aw_ciudad_);
            // For other storages, the date slot is relabelled as the city, and the duration slot
            // shows maxAltitude minus minAltitude, e.g. 1250 - 800 gives "450" plus the altitude
            // unit.
            tviewfech.setText(track.location);
            TextView tvMaxAlt = (TextView) ruta_data.findViewById(R.id.tv_duracion_data);
            tviewdur.setText(format1.format(track.maxAltitude-track.minAltitude) + Aplicacion.instance.settings.altitudeUnit);
            tvMaxAlt.setText(getString(R.string.aw_desnivel));
        }
        int i=0;
        // Counts only waypoints whose category is not AVISO, e.g. 5 waypoints of which 2 are AVISO
        // shows "3".
        for (Waypoint w : track.waypoints) {
            if (w.type.category != Waypoint.Category.AVISO) i++;
        }
        tviewsites.setText(String.valueOf(i));

        // The title colour is chosen by storage. For any other storage, a positive creationTime
        // with a name other than the user gets the friends colour; everything else gets the
        // own-routes colour.
        if (track.storage == TrackDatabase.DbLocation.RUTASAW)
            titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasaw));
        else if (track.storage == TrackDatabase.DbLocation.RUTAS_AMIGOS)
            titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
        else if (track.storage == TrackDatabase.DbLocation.RUTAS_CLUB ||  track.storage == TrackDatabase.DbLocation.RUTAS_CLUBS_AW )
            titleView.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));           
        else if (track.creationTime > 0 && !track.name.equals(app.multitrackSettings.user))
            titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));
        else 
            titleView.setTextColor(getResources().getColor(R.color.aw_color_misrutas));
        
        if (track.category == null || track.category.length() == 0) {
            descrView.setText(getString(R.string.aw_sin_desc));
        } else {
            // The text is split on the "<DESC />" marker: the first part goes to descrView, the
            // second to descr2View with the separator shown. Any further parts are ignored.
            // String.split drops trailing empty parts, so "A<DESC />" yields only "A".
            String[] descrs = track.category.split("<DESC />");
            if (descrs.length>0) {
                // Rendered from HTML, passed through LinkFixer, and given LinkMovementMethod so
                // the links respond to taps.
                descrView.setText(LinkFixer.fixLinks(Html.fromHtml(descrs[0].trim())));
                descrView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (descrs.length>1) {
                descr2View.setVisibility(View.VISIBLE);
                descr2View.setText(LinkFixer.fixLinks(Html.fromHtml(descrs[1].trim())));
                descr2View.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionSeparator.setVisibility(View.VISIBLE);
            }
        }
        titleView.setText(track.date);
    }


    /**
     * Static, and holding the fragment only through a WeakReference, so queued replies do not keep
     * a destroyed fragment alive. Messages are dropped once it is collected or its activity is
     * finishing.
     */
    static class RouteHandler extends Handler {
        private final WeakReference<RouteDetailFragment> activityRef;

        public RouteHandler(RouteDetailFragment fragment) {
            activityRef = new WeakReference<RouteDetailFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final RouteDetailFragment fragment = activityRef.get();

            if (fragment == null || fragment.activity.isFinishing())
                return;

            // request failed
            if (msg.what == 268431362) {
                // These two codes end the exchange without parsing a response, and they leave
                // state as it was.
                Toast.makeText(fragment.activity, R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
                fragment.dismissLoading();
                fragment.progressDialog = null;
                return;
            }
            // request succeeded
            if (msg.what == 268431361) {
                Toast.makeText(fragment.activity, R.string.msg_trck_ok, Toast.LENGTH_LONG).show();
                fragment.dismissLoading();
                fragment.progressDialog = null;
                return;
            }

            // Every other message carries the server text under "RESPONSE". The dialog is
            // dismissed before parsing, so it closes even when parsing fails.
            String data = msg.getData().getString("RESPONSE");
            fragment.dismissLoading();
            fragment.progressDialog = null;
            FeedbackParser.FeedbackSummary fs;

            // A parse exception or a null summary shows the same error toast and returns without
            // changing state.
            try { fs=fragment.parser.parse(data); }
            catch(Exception ex) { Toast.makeText(fragment.activity, R.string.error_irrecuperable, Toast.LENGTH_LONG).show(); return; }
            if (fs == null) {
                Toast.makeText(fragment.activity, R.string.error_irrecuperable, Toast.LENGTH_LONG).show();
                return;
            }
            switch(fragment.state) {
            case GETTING_COMMENTS:               
                final ListView list = (ListView) fragment.rootView2.findViewById(R.id.list_comments);
                // With no list or no feedback, the link text is restored and a toast is shown.
                // Otherwise an adapter that reads fragment.commentsData is attached, and the list
                // is animated open.
                if  (list == null || fs.feedback == null || fs.feedback.isEmpty()) {
                    TextView comentarios = (TextView) fragment.rootView2.findViewById(R.id.tv_comentarios);
                    comentarios.setText(fragment.getString(R.string.ver_comentarios));
                    fragment.app.showToast(R.string.aw_no_comments, Toast.LENGTH_LONG);
                } else {
                    list.setAdapter(fragment.new CommentsAdapter(fragment.activity));
                    fragment.commentsData = fs;
                    Animation anim = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                                    super.applyTransformation(interpolatedTime, transformation);
                                    // The height grows linearly with interpolatedTime, e.g. at 0.5
                                    // with commentsHeight 800 the list is 400 px tall.
                                    list.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.FILL_PARENT, (int) (interpolatedTime * fragment.commentsHeight)));
                                }
                            };

                    list.setVisibility(View.VISIBLE);
                    anim.setDuration(500);
                    list.startAnimation(anim);
                    TextView comentarios = (TextView) fragment.rootView2.findViewById(R.id.tv_comentarios);
                    comentarios.setText(fragment.getString(R.string.aw_oculta_comments));
                }  
                // The average rating and the count are shown whether or not any comments came
                // back.
                View puntos = fragment.rootView2.findViewById(R.id.ll_puntos);
                puntos.setVisibility(View.VISIBLE);
                RatingBar rb = (RatingBar)puntos.findViewById(R.id.rb_puntos);
                rb.setRating(fs.rate);
                TextView val = (TextView)puntos.findViewById(R.id.tv_val);
                val.setText(fs.rateCount + " " +fragment.getString(R.string.aw_comentarios_l));
                
                // salimos del estado
                fragment.state = State.NONE;
                break;
            case COMMENTING:
                // the rating is sent; now the comment text follows
                if (fragment.pendingComment!=null) {
                    fragment.showLoading();
                    fragment.routeApi.commentTrack(fragment.app.multitrackSettings.user, fragment.app.multitrackSettings.password, String.valueOf(fragment.routeId), fragment.pendingComment, Locale.getDefault().getLanguage());
                }
                fragment.state = State.RATING;
                break;
            case RATING:
                // The comment has been stored, so the feedback is requested again and its reply is
                // handled as GETTING_COMMENTS.
                fragment.showLoading();
                fragment.state = State.GETTING_COMMENTS;
                fragment.routeApi.feedbackTrack(fragment.app.multitrackSettings.user, fragment.app.multitrackSettings.password, String.valueOf(fragment.routeId), Locale.getDefault().getLanguage());
                fragment.state = State.GETTING_COMMENTS;
                break;
            case DELETING_COMMENT:               
                // An error value of 0 means the server deleted the comment. It is then removed
                // from the local list by List.remove, and the adapter is told to redraw.
                if (fs.error == 0) {
                    final ListView l = (ListView) fragment.rootView2.findViewById(R.id.list_comments);
                    if (fragment.commentsData != null && fragment.selectedComment != null) {
                        fragment.commentsData.feedback.remove(fragment.selectedComment);
                        CommentsAdapter ca = (CommentsAdapter) l.getAdapter();
                        ca.notifyDataSetChanged();
                    }
                }
                else {
                    fragment.app.showToast(R.string.aw_err_deleteing_comment, Toast.LENGTH_LONG);                 
                }
                // salimos del estado
                fragment.state = State.NONE;
                break;
            default:    
            }
        }
    }

    /**
     * Reads the fragment's commentsData directly, so replacing commentsData and calling
     * notifyDataSetChanged updates the list. The context argument is not stored. getItem and
     * getItemId both return the position.
     */
    class CommentsAdapter extends BaseAdapter {

        public CommentsAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return (commentsData != null && commentsData.feedback != null)? commentsData.feedback.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId (int position) {
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            View row;
            
            if (convertView == null) {
                // Inflates a new row only when no recycled view is offered.
                row = activity.getLayoutInflater().inflate(R.layout.aw_commentslist,null);            
            } else {
                row = convertView;
            }

            TextView user = (TextView) row.findViewById(R.id.tv_user);
            TextView date = (TextView) row.findViewById(R.id.tv_fecha);
            TextView comment = (TextView) row.findViewById(R.id.tv_comment);
            RatingBar rb = (RatingBar)row.findViewById(R.id.rb_puntos);

            if (commentsData != null && commentsData.feedback != null) {
                FeedbackParser.Feedback fb = commentsData.feedback.get(position);
                user.setText(fb.name);
                comment.setText(fb.comment);
                rb.setRating(fb.rating);
                // created is in seconds and Date needs milliseconds, so it is multiplied by 1000L
                // in long arithmetic, e.g. 60 becomes 60,000 ms after the epoch.
                date.setText(parser2.format(new Date(fb.created * 1000L)));
                // The row's tag holds its Feedback so deleteClickListener can find which comment
                // was tapped.
                row.setTag(fb);
                row.setOnClickListener(deleteClickListener);
            } 
            return row;
        }
    }

    /**
     * Only the comment's author (f.email equals the user) or the route's owner (t.name equals the
     * user) gets the confirm dialog; anyone else gets an error toast. Confirming records the
     * comment, sets DELETING_COMMENT and sends its id.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FeedbackParser.Feedback f = (FeedbackParser.Feedback)v.getTag();
            Track t = activity.getRoute();
            if (f.email.equals(Aplicacion.instance.multitrackSettings.user) || t.name.equals(Aplicacion.instance.multitrackSettings.user)) {
                final ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        showLoading();
                        selectedComment = f;
                        state = State.DELETING_COMMENT;
                        routeApi.deleteComment(app.multitrackSettings.user, app.multitrackSettings.password,String.valueOf(f.id),Locale.getDefault().getLanguage());
                    }
                });
                dialog.showDialog(activity.getSupportFragmentManager().beginTransaction(), "", true);
            } else {
                Aplicacion.instance.showToast(R.string.aw_err_nopuede, Toast.LENGTH_LONG);
            }
        }        
    };

    @Override
    public void refresh() {
        refreshRoute();
    }
    
    @Override
    public void onDestroy () {
        // getView is already null here (the view went in onDestroyView), so the kept root is cleaned.
        View view = rootView2;      
        if (view != null)
            ViewCleaner.clean(view);     
        super.onDestroy();
    }
}
