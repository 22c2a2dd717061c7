/*
 * Shows one waypoint taken from the hosting activity's getPoi: its label, address, description,
 * website, altitude, coordinates, type icons, marker bitmap and media covers. onCreate reads the
 * storage type from the intent extra "aw", and opening a cover uses that type. bindData fills the
 * views when the view is created and again on each refresh. If there is no point, bindData shows a
 * toast and finishes the activity. A long press on the title opens a map link built from the
 * point.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityVisorSitioSelector;

import java.util.Locale;

import pl.polidea.coverflow.CoverFlow;

/**
 * Shows one point's data, covers and icons. The same screen is refreshed through RefreshListener.
 */
public class SiteDetailFragment extends SherlockFragment implements RefreshListener {
    private ActivityVisorSitioSelector activity;
    private TrackDatabase.DbLocation routeType;
    private Aplicacion app;

    private TextView titleView;
    private TextView cityView;      
    private TextView lonView;
    private TextView latView;
    private TextView altView;
    private TextView infoView;
    private TextView infoTvView;   
    private TextView geocodeView;
    private TextView geocodeTvView;   

    public SiteDetailFragment() {
        app = Aplicacion.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        activity = (ActivityVisorSitioSelector) getActivity();
        // Enum.valueOf throws a NullPointerException when the extra is missing, and an
        // IllegalArgumentException when it is not a DbLocation constant name.
        routeType = TrackDatabase.DbLocation.valueOf(activity.getIntent().getStringExtra("aw"));
    }

    /**
     * Kept in a field for the view lookups in bindData and for the cleanup in onDestroy.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_sitiodata, container, false);
                    
        // club logo
        IconHelper.setCurrentIcon((ImageView) rootView.findViewById(R.id.im_logo_club));
        
        titleView = (TextView) rootView.findViewById(R.id.textoSitio);
     
        cityView = (TextView) rootView.findViewById(R.id.textoCiudad);
     
        latView = (TextView) rootView.findViewById(R.id.tv_lat);
   
        altView = (TextView) rootView.findViewById(R.id.tv_alt);
      
        lonView = (TextView) rootView.findViewById(R.id.tv_lon);
      
        infoView = (TextView) rootView.findViewById(R.id.tv_info);
        
        geocodeView = (TextView) rootView.findViewById(R.id.tv_geocode);

        geocodeTvView = (TextView) rootView.findViewById(R.id.tv_geocode_tv);
        
        infoTvView = (TextView) rootView.findViewById(R.id.tv_info_tv);
        
        // Runs after every view field above is assigned, because bindData writes to all of them.
        bindData();
        titleView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // On SDK levels below HONEYCOMB, the long press is still consumed but opens
                // nothing.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                    Waypoint wptmp = activity.getPoi();
                    // The coordinates use seven decimals under Locale.US so the decimal mark is
                    // always '.', e.g. 40.4168 becomes "40.4168000". Spaces in the label and note
                    // become underscores, e.g. "Old Mill" becomes "Old_Mill", and a null note
                    // becomes empty.
                    UrlBuilder.openLink(getActivity(), "http://spotmap.example/spot?q=" + String.format(Locale.US, "%.7f", wptmp.latitude) + "," + String.format(Locale.US, "%.7f", wptmp.longitude)
                    + "&name=" + wptmp.label.replace(' ', '_') + "&desc=" + (wptmp.note == null ? "" : wptmp.note.replace(' ', '_')));
                    
                }
                
                return true;
            }
        });          

        return rootView;        
    }

    /**
     * Builds covers for this single waypoint at density times 100 per side, selects the first one,
     * and hides the flow when there are none.
     */
    private void loadCovers(CoverFlow ava, boolean isIntern,Waypoint wpt) {
        BaseAdapter cad = new CoverAdapter(wpt,Aplicacion.instance.settings.density*100,Aplicacion.instance.settings.density*100,wpt.source);
        int nc = cad.getCount(); 
        if (nc> 0) {
            ava.setAdapter(cad);
            ava.setSelection(0, true);
            setCoverListeners(ava);

        } else {
            ava.setVisibility(View.GONE);
        }
    }

    private void setCoverListeners(final CoverFlow a) {
        a.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Opens the cover with routeType from the intent rather than with the waypoint's
                // own source.
                MediaAttachment wpExt = ((CoverAdapter)a.getAdapter()).getExtension(arg2);
                if (wpExt != null)
                    wpExt.open(activity,routeType);
            }
        });

        a.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

 

    // shows the point's data, or closes the screen when there is no point
    private void bindData() {
        Waypoint wpt = activity.getPoi();
        if (wpt != null) {
            titleView.setText(wpt.label);
            if (wpt.address!=null)
                cityView.setText(wpt.address);
            // A non-empty wpt.name fills the info box as HTML. Otherwise the caption becomes the
            // description label and the note is shown, or the "no description" text when the note
            // is empty.
            if (wpt.name!=null && wpt.name.length()>0) {
                infoView.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.name)));
                infoView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                infoTvView.setText(R.string.aw_descr);
                if (wpt.note==null || wpt.note.length()==0) {
                    infoView.setText(getString(R.string.aw_sin_desc));
                } else {
                    infoView.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.note)));
                    infoView.setMovementMethod(LinkMovementMethod.getInstance());
                }   
            }
                
            // The website is shown as clickable HTML. Without one, both the caption and the value
            // are hidden.
            if (wpt.website!=null && wpt.website.length()>0) {
                geocodeView.setText(LinkFixer.fixLinks(Html.fromHtml(wpt.website)));
                geocodeView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                geocodeTvView.setVisibility(View.GONE);
                geocodeView.setVisibility(View.GONE);
            }
                        
            // The altitude is truncated to an int, e.g. 812.9 shows as "812", after the label and
            // a line break.
            altView.setText(getString(R.string.alt)+":"+System.getProperty("line.separator")+String.valueOf((int)wpt.altitude)+Aplicacion.instance.settings.altitudeUnit );    
            latView.setText(getString(R.string.lat)+":"+System.getProperty("line.separator")+GeoFormatter.formatLatitudePrecise(wpt.latitude,Aplicacion.instance.settings.coordinateFormat));        

            lonView.setText(getString(R.string.lon)+":"+System.getProperty("line.separator")+GeoFormatter.formatLongitudePrecise(wpt.longitude,Aplicacion.instance.settings.coordinateFormat));                           
            
            // The title colour follows the waypoint category: AW and AVISO points share one
            // colour, and categories not listed get the own-routes colour.
            if (wpt.type.category == Waypoint.Category.RUTA_AW || wpt.type.category == Waypoint.Category.AVISO)
                    titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasaw));
            else if (wpt.type.category == Waypoint.Category.RUTA_AM)
                titleView.setTextColor(getResources().getColor(R.color.aw_color_rutasamigos));          
            else if (wpt.type.category == Waypoint.Category.RUTA_CLUBS || wpt.type.category == Waypoint.Category.RUTA_CLUBS_AW)
                titleView.setTextColor(getResources().getColor(R.color.aw_color_noticias_titulo));  
            else
                titleView.setTextColor(getResources().getColor(R.color.aw_color_misrutas)); 
            
            CoverFlow ava = (CoverFlow) rootView.findViewById(R.id.coverflow);
            loadCovers(ava, false, wpt);
            
            if (wpt.typeIcons!=null){
                // Old icons are cleared first so a refresh does not add the type icons twice.
                ViewGroup vgtv= (ViewGroup) rootView.findViewById(R.id.horizontalScrollView1);
                vgtv.removeAllViews();
                LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                for (Waypoint.TypeRegistry.WptType in:wpt.typeIcons){
                    ImageView nv=new ImageView(activity);
                    nv.setLayoutParams(lp);
                    nv.setImageBitmap(in.getIcon());
                    vgtv.addView(nv);
                }
            }       
            // Uses the cached bitmap if there is one, or prepares one anchored at CENTRO_ABAJO. It
            // is drawn to the left of the title.
            Bitmap blm=wpt.bitmap==null?wpt.prepareBitmap(Waypoint.Anchor.CENTRO_ABAJO):wpt.bitmap;
            if (blm!=null){
                BitmapDrawable bm  = new BitmapDrawable(getResources(),blm);
                titleView.setCompoundDrawablesWithIntrinsicBounds(bm, null, null, null); 
            }
               
                     
        }  else {
            // There is no point to show, so the screen is closed after a short toast.
            app.showToast(R.string.msg_ruta_ko,Toast.LENGTH_SHORT);
            activity.finish();
        }
    }

    @Override
    public void refresh() {
        bindData();
    }
    
    @Override
    public void onDestroy () {
        View view = rootView;      
        if (view != null)
            ViewCleaner.clean(view);     
        super.onDestroy();
    }
}
