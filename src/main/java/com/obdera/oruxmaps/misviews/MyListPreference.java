/*
 * List preference that hides the stock summary and puts its own TextView in its place. That view
 * shows the summary plus the selected entry's label in bold green brackets. setValue builds the
 * HTML and onBindView creates the replacement view, so a value set before binding still shows once
 * the row is bound.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MyListPreference extends ListPreference {
	private TextView summaryView;
	private String htmlSummary;
	
	public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
    public MyListPreference(Context context) {
    	super(context);
    }
    
    @Override
    public void setValue ( String value ){
    	super.setValue(value);
    	// getEntry is the label of the chosen value. When the value matches no entry, nothing is
    	// rebuilt.
    	if (value != null && getEntry() != null) {
			htmlSummary =  getSummary() != null ? getSummary().toString() : "";
			htmlSummary += (htmlSummary.length() > 0? "<br />" : "") + "<font color=\"#bedf06\"><b>(" + getEntry() + ")</b></font>";
			if (summaryView != null) {
				summaryView.setText(Html.fromHtml(htmlSummary));
			}
		}
    }
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The label added on the previous bind is taken out of its old row before a new one is
        // made.
        if (summaryView != null && summaryView.getParent() != null) ((ViewGroup)summaryView.getParent()).removeView(summaryView);
        
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
        	TextView newSummary = new TextView(getContext());
        	// The original summary stays in the layout but GONE, so the new label can copy its
        	// layout params without the old one showing.
        	summaryView.setVisibility(TextView.GONE);
        	newSummary.setLayoutParams(summaryView.getLayoutParams());
        	newSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        	ViewGroup pad = (ViewGroup) summaryView.getParent();
        	// A recycled row may still hold the label another such preference added to it.
        	View old = pad.findViewWithTag(MyListPreference.class);
        	if (old != null) pad.removeView(old);
        	newSummary.setTag(MyListPreference.class);
        	pad.addView(newSummary);
        	summaryView = newSummary;
        	if (htmlSummary != null) {
				summaryView.setText(Html.fromHtml(htmlSummary));
			}
			
        }
        
       
    }
}
