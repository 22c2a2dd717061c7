/*
 * Runs a swipeable tutorial of eleven pages in a ViewPager with a circle indicator. Each page is a
 * fragment that looks up its title, image and description by index in three parallel arrays held
 * by the activity, and the page count is taken from the title array, so all three must stay the
 * same length. The first page also shows a checkbox that stores the "info_init" preference, and
 * every page has a button that closes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiCheckBoxFont;
import com.viewpagerindicator.CirclePageIndicator;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.Prefs;
import unnamed.ViewCleaner;

public class DialogActivityHelp2 extends SherlockFragmentActivity{
	
	@Override
	protected void onDestroy() {
		ViewCleaner.clean(this.findViewById(android.R.id.content));
		super.onDestroy();
		
	}
	/**
	 * The three arrays are indexed together by page number: adding a page means adding an entry to
	 * each, or a page past the shortest array throws on lookup.
	 */
	private int [] titleResIds={R.string.aw_tuto1, R.string.aw_tuto2,R.string.aw_tuto3,R.string.aw_tuto4,R.string.aw_tuto5,R.string.aw_tuto6,R.string.aw_tuto7,R.string.aw_tuto8,R.string.aw_tuto9,R.string.aw_tuto10,R.string.aw_tuto11};
	private int [] imageResIds={R.drawable.imagen_01, R.drawable.imagen_02,R.drawable.imagen_03,R.drawable.imagen_04,R.drawable.imagen_05,R.drawable.imagen_06,R.drawable.imagen_07,R.drawable.imagen_08,R.drawable.imagen_09,R.drawable.imagen_10,R.drawable.imagen_11};
	private int [] descriptionResIds={R.string.aw_tuto1_desc, R.string.aw_tuto2_desc, R.string.aw_tuto3_desc, R.string.aw_tuto4_desc, R.string.aw_tuto5_desc, R.string.aw_tuto6_desc, R.string.aw_tuto7_desc, R.string.aw_tuto8_desc, R.string.aw_tuto9_desc, R.string.aw_tuto10_desc, R.string.aw_tuto11_desc};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		// The page number lives only in a fragment field, not in its arguments, so a fragment
		// recreated from saved state would come back showing page 0; passing null keeps the
		// fragment manager from restoring pages.
		super.onCreate(null);  // saved state is not restored
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_circles);
		HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
	
		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		// Radius and stroke are given in dp and scaled to pixels: at density 2.0 the dots get a 10
		// px radius and a 4 px stroke.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setBackgroundColor(0x00000000);
		indicator.setRadius(5 * density);
		indicator.setPageColor(0xffaaaaaa);
		indicator.setFillColor( 0xff00AEEF);
		indicator.setStrokeWidth(2 * density);
	}
	
	class HelpPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fixed at construction from the title array, 11 entries here.
		 */
		private int pageCount = titleResIds.length;
		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
   
			return HelpPageFragment.newInstance(position);
		}

		@Override
		public int getCount() {

			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {


			// Positions run from 0 to getCount() - 1, so the modulo only guards against an index
			// past the end.
			return getString(titleResIds[position % titleResIds.length]);
		}
	}
	
	public static class HelpPageFragment extends Fragment {
		/**
		 * The index is stored directly in the field rather than in a Bundle, so only this factory
		 * gives a fragment its page.
		 */
		public static HelpPageFragment newInstance(int position) {
			// new instance
			HelpPageFragment fragment = new HelpPageFragment();
			fragment.page = position;

			return fragment;
		}

		private int page;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view;
			view = inflater.inflate(R.layout.aw_help, null);
			
		
			TextView nombre = (TextView) view.findViewById(R.id.tv_nombre);
			TextView nombre2 = (TextView) view.findViewById(R.id.tv_nombre2);
			ImageView img = (ImageView) view.findViewById(R.id.iv_img);
			// The cast means this fragment only works inside DialogActivityHelp2, and page must be
			// below the length of the activity's arrays.
			nombre.setText(((DialogActivityHelp2)getActivity()).titleResIds[page]);
			img.setImageResource(((DialogActivityHelp2)getActivity()).imageResIds[page]);
			nombre2.setText(((DialogActivityHelp2)getActivity()).descriptionResIds[page]);
	
			TextView no_volver = (TextView) view.findViewById(R.id.Cb_novolver2);
			MiCheckBoxFont cb = (MiCheckBoxFont) view.findViewById(R.id.Cb_novolver);
			// The checkbox and its label are shown on page 0 only and hidden on every other page.
			no_volver.setVisibility(page==0?View.VISIBLE:View.GONE);
			cb.setVisibility(page==0?View.VISIBLE:View.GONE);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Each toggle stores the checked state under "info_init"; commit() writes it
					// synchronously before returning.
					Prefs.getPreferences().edit().putBoolean("info_init", isChecked).commit();
				}
			});
			ImageButton quit= (ImageButton) view.findViewById(R.id.bt_quit);
			quit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishes the hosting activity from any page, not only the last one.
					getActivity().finish();
				}
			});
			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

		}

	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Flurry
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setContinueSessionMillis(3 * 60 * 1000); // 3 minutos
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Flurry
		FlurryAgent.onEndSession(this);
	}
}
