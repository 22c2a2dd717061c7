/*
 * A scroll view that runs an optional callback when its width changes to a nonzero value.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LinearLayoutCalled extends ScrollView{
	public static abstract class SizeChangeCallback {
		public abstract void onSizeChange();
	}
	private SizeChangeCallback call;
	
	public LinearLayoutCalled(Context context) {
		super(context);
	}


	public LinearLayoutCalled(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public LinearLayoutCalled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizeChangeCallback getCall() {
		return call;
	}
	public void setCall(SizeChangeCallback call) {
		this.call = call;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: going from 0 to 480 wide fires; 480 to 0 does not; 480x800 to 480x600 does not,
		// since only width counts.
		if (w>0 && w!=oldw && call!=null)
			call.onSizeChange();
	}
}
