/*
 * Clips an image view's drawing to a circle centred in the view, with radius half the smaller side
 * less twice the app's borderWidth setting.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.ViewHelper;

public class MiCircularImageView extends ImageView {

	private Path clipPath;
	private boolean pathBuilt;
	
	public MiCircularImageView(Context context) {
		super(context);
		clipPath = new Path();
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}

	public MiCircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clipPath = new Path();
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}
	
	public MiCircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clipPath = new Path();
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}

	private void buildClipPath(float w, float h) {
		// At size 0 pathBuilt stays false and the next draw retries, while this draw clips to the
		// still-empty path and shows nothing.
		if (Aplicacion.instance==null || w+h==0.0F) return;
		float radius;
		// Example: 200x300 with borderWidth 3 gives radius 100 - 6 = 94 about (100, 150).
		if(w<h)
			radius=w/2-Aplicacion.instance.settings.borderWidth*2;
		else
			radius=h/2-Aplicacion.instance.settings.borderWidth*2;
		clipPath.addCircle(w/2,h/2,radius, Path.Direction.CW);
        pathBuilt=true;
	}

	@Override 
	public void onDraw(Canvas canvas) {
	    // Once built the path is kept, so later size changes do not move or resize the circle.
	    if (!pathBuilt) {
	    	buildClipPath(getWidth(), getHeight()); 
	    }
	    canvas.clipPath(clipPath);
	    super.onDraw(canvas);
	}
}
