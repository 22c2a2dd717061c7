/*
 * Scroll view holding route start options inflated from a layout. Two alarm check boxes start from
 * stored preferences, both defaulting to on. Listeners keep two radio buttons mutually exclusive:
 * choosing radioButton3 disables and clears both check boxes, and choosing radioButton1 re-enables
 * them.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.aswings.R;

import unnamed.Prefs;

public class ViewRoute extends ScrollView {
	private CheckBox checkBox2, checkBox3;
	private RadioButton radioButton3, radioButton1, radio0, radio1, radio2, radio3;

	public ViewRoute(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, true, true);
	}
	
	public ViewRoute(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, true, true);
	}	
	
	/**
	 * When showAlarms is false, radioButton1 and both check boxes are hidden; the constructors
	 * shown pass true.
	 */
	private void setup (Context con, boolean recall, boolean showAlarms) {
		inflate(con, R.layout.route_starter, this);
		checkBox2 = (CheckBox)findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox)findViewById(R.id.checkBox3);

		SharedPreferences prefs = Prefs.getPreferences();
		// Preferences seed only the initial state; the listeners below change the boxes without
		// storing them.
		checkBox2.setChecked(prefs.getBoolean("alarm_ruta", true));
		checkBox3.setChecked(prefs.getBoolean("alarm_wptnav", true));

		radio2 = (RadioButton)findViewById(R.id.radio2);
		radio0 = (RadioButton)findViewById(R.id.radio0);
		radio3 = (RadioButton)findViewById(R.id.radio3);
		radio1 = (RadioButton)findViewById(R.id.radio1);
		radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
		radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
		
		if (!showAlarms){
			radioButton1.setVisibility(View.GONE);
			checkBox2.setVisibility(View.GONE);
			checkBox3.setVisibility(View.GONE);
		}
		
		// Re-enabling doesn't restore the ticks that radioButton3 cleared.
		radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					checkBox2.setEnabled(true);
					checkBox3.setEnabled(true);
					radioButton3.setChecked(false);
				}
			}
		});
		
		// Only the change to checked acts, so the mutual setChecked(false) calls end after one
		// step.
		radioButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					checkBox2.setEnabled(false);
					checkBox3.setEnabled(false);
					radioButton1.setChecked(false);
					checkBox2.setChecked(false);
					checkBox3.setChecked(false);
				}				
			}
		});		
	}

}
