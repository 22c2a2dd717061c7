/*
 * Shows one text screen per launch: the changelog, the terms of use or the privacy text. The
 * choice comes from the "pantalla" int extra, a data URI can override it, and the close button
 * just finishes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.ViewCleaner;

public class DialogActivityChangelog extends SherlockActivity{	
	@Override
	protected void onDestroy() {
		ViewCleaner.clean(this.findViewById(android.R.id.content));
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views inflated below.
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dialog_activity_changelog);
		Button b2 = (Button) findViewById(R.id.button2);
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogActivityChangelog.this.finish();
			}
		});
		
		TextView tv_titulo = (TextView) findViewById(R.id.tv_titulo);
		StringBuilder sb=new StringBuilder();
		// Defaults to 0, the changelog, when the extra is absent.
		int pantalla =getIntent().getIntExtra("pantalla", 0);
		Uri data =getIntent().getData();
		if(data!=null){
			String str_data=data.toString();
			// A URI containing "t_servicio" selects 1, otherwise one containing "p_privacidad"
			// selects 2, and any other URI keeps the extra's value.
			if(str_data.contains("t_servicio")) pantalla=1;
			else if(str_data.contains("p_privacidad")) pantalla=2;
		}
		if (pantalla==0){
			String []c= getResources().getStringArray(R.array.entries_changelog);
			// Entries are appended back to back with no separator, so any line breaks must be
			// inside the strings themselves.
			if(c!=null)
				for (String str: c) sb.append(str);
			tv_titulo.setText(getString(R.string.changelog));
		}
		else if (pantalla==1){
			sb.append(getString(R.string.bienvenido2));
			tv_titulo.setText(getString(R.string.aw_term_uso));
		}
		else if (pantalla==2){
			sb.append(getString(R.string.aw_privacidad_texto));
			tv_titulo.setText(getString(R.string.aw_privacidad));
		}
		// For a value other than 0, 1 or 2 the message stays empty and the title keeps its layout
		// text.
		TextView tv_msg = (TextView) findViewById(R.id.msg2);
		tv_msg.setText(sb.toString());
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
