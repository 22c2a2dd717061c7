/*
 * A font text view that draws only its background and then its text along a circle centred on that
 * background. buildTextPath sets the paint, path and angle on the first draw with non-empty text,
 * and setText rebuilds them once a build has succeeded.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.ViewHelper;

public class MiCircularView extends MiTextViewFont {

	private Paint textPaint;
	private String text;
	private Path textPath;
	private float textAngle;
	private float radius;
	private boolean pathBuilt;
	
	public MiCircularView(Context context) {
		super(context);
		// pathBuilt is false during superclass construction, so the setText override never reaches
		// buildTextPath while textPaint is still null.
		text=getText().toString();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}

	public MiCircularView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text=getText().toString();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}
	
	public MiCircularView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		text=getText().toString();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}

	private void buildTextPath() {
		if (Aplicacion.instance==null) return;
		textPaint.setTypeface(Aplicacion.instance.fontMediumAw);      		
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.WHITE);     

		//get background bounds
		if (getBackground()==null) return;
		Rect bound = getBackground().getBounds();
		int height = bound.height();
		int width  = bound.width();
		// Example: a 120x160 background gives radius 30, text size 16 and a circle about (60, 80);
		// width/2 is integer division, so a width of 121 also centres at 60.
		if(width<height)           		
			radius=width/4.0F;        	
		else           		
			radius=height/4.0F;
		textPath = new Path();

		textPaint.setTextSize(width/7.5F);
		textPath.addCircle(width/2, height/2, radius, Path.Direction.CW);

		//to calculate the angle, get text and measure final size
		//start at the top, turned back by half the text's arc in degrees so the text is centered
		String text = getText().toString();
		if (text.length()>0){  
			// Example: text 30 px wide on radius 30 spans 1 radian, so the half-arc is about 28.6°
			// and textAngle about -118.6°.
			this.textAngle=-90.0F-textPaint.measureText(text)*28.64789F/radius;
			pathBuilt=true;
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type){
		super.setText(text, type);
		this.text=getText().toString();
		if (pathBuilt) buildTextPath();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// super.onDraw is never called, so the TextView's normal text is not drawn, only this.text
		// on the path.
		if (!pathBuilt) buildTextPath();
        Drawable d = getBackground();
        Rect r = d.getBounds();
        d.draw(canvas);        
        if (text.length()>0){
        	canvas.save();
        	//rotate canvas on pivot point:
        	canvas.rotate(this.textAngle, r.exactCenterX(), r.exactCenterY());        	
	        canvas.drawTextOnPath(text,textPath,0,0,textPaint);	
	        canvas.restore();
        }
	}


}
