/*
 * Shows bundled HTML help in a WebView, choosing the Spanish or English asset set from the default
 * locale's language. atHome records whether the WebView is on the start page.
 * shouldOverrideUrlLoading updates it on each followed link. The back key reloads the start page
 * when away from it, and otherwise leaves back to the default handling.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

import unnamed.ViewCleaner;

public class ActivityHelp extends SherlockActivity {

	private WebView webView;
	private static String helpUrlEs = "file:///android_asset/ayuda/ayuda_def.html";
	private static String helpUrlEn = "file:///android_asset/ayuda_en/ayuda_def.html";
	private String helpUrl;
	private boolean atHome;

	@Override
	public void onDestroy() {
		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		Aplicacion.instance.applyLocale();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_help);

		// Languages starting with "es" get the Spanish pages; any other language gets English.
		if (Locale.getDefault().getLanguage().startsWith("es"))
			helpUrl = helpUrlEs;
		else
			helpUrl = helpUrlEn;

		if(getSupportActionBar()!=null)
		getSupportActionBar().hide();

		// Starting at home means the first back press leaves the activity.
		atHome = true;

		webView = (WebView) findViewById(R.id.webkit);
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(helpUrl);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back away from home reloads the start page instead of walking WebView history, so one
		// press returns there from any depth.
		if (!atHome && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.loadUrl(helpUrl);
			atHome = true;
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An exact string match: a link to the start page with an anchor, such as
			// "...ayuda_def.html#x", sets atHome to false.
			if (helpUrl.equals(url))
				atHome = true;
			else
				atHome = false;
			return false; // let the WebView load the url
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

			switch (item.getItemId()) {

			// Up/home closes the activity; other items go to the superclass.
			case android.R.id.home:
				finish();
				itemHandled = true;
				break;

			}

		if (!itemHandled)
			itemHandled = super.onOptionsItemSelected(item);

		return itemHandled;
	}
}
