/*
 * Edit-text preference whose summary shows the preference's own summary, then the current text in
 * bold green brackets on a new line. setText builds that HTML, and onBindView applies it to the
 * row's summary view each time the row is bound.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyEditTextPreference extends EditTextPreference{
	
	private TextView summaryView;
	private String htmlSummary;
	
	public MyEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditTextPreference(Context context) {
		super(context);
	}
	
	@Override
	public void setText ( String text ){
		super.setText(text);
		if (text != null) {
			// The HTML is rebuilt from getSummary each time, so values don't pile up. Summary Port
			// with text 8080 gives Port, a line break, then (8080).
			htmlSummary =  getSummary() != null ? getSummary().toString() : "";
			htmlSummary += (htmlSummary.length() > 0? "<br />" : "") + "<font color=\"#bedf06\"><b>(" + text + ")</b></font>";
			if (summaryView != null) {
				summaryView.setText(Html.fromHtml(htmlSummary));
			}
		}
		
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (summaryView != null) {
			summaryView.setVisibility(TextView.VISIBLE);
			summaryView.setMaxLines(5);
			if (htmlSummary != null) summaryView.setText(Html.fromHtml(htmlSummary));
			else summaryView.setText(Html.fromHtml(""));
		}
		
	}
}
