package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdera.oruxmaps.Aplicacion;

import com.aswings.R;
import unnamed.ViewHelper;

/**
 * An image view that draws one or two white text lines along circles over its background. The
 * centre is (centerX, centerY) as fractions of the background width and height, and angle sets the
 * angle the text is centred on.
 */
public class MiCircularViewBig extends ImageView {
	//Text over icon
	private Path outerTextPath;
	private Path innerTextPath;
	private float outerAngle;
	private float innerAngle;
	private boolean pathBuilt;
	private Paint outerTextPaint;
	private Paint innerTextPaint;
	private String outerText;
	private String innerText;
	private Typeface typeface;

	private float centerX;
	private float centerY;
	private float angle;
	private float circleRadius;
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	private String caption;

	public MiCircularViewBig(Context context) {
		super(context);
		outerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.outerText="";
		this.innerText="";
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
	}

	public MiCircularViewBig(Context context, AttributeSet attrs) {
		super(context, attrs);
		outerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.outerText="";
		this.innerText="";
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
		// Attributes are read by their styleable indices.
		// Missing floats default to 0, and missing text gives null.
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.mycustomcomponent);
		centerX = a.getFloat(R.styleable.mycustomcomponent_foo_x, 0);
		centerY = a.getFloat(R.styleable.mycustomcomponent_foo_y, 0);
		angle = a.getFloat(R.styleable.mycustomcomponent_foo_ang, 0);
		circleRadius = a.getFloat(R.styleable.mycustomcomponent_foo_rad, 0);
		caption = a.getString(R.styleable.mycustomcomponent_foo_text);
		a.recycle();
	}

	public MiCircularViewBig(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		outerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.outerText="";
		this.innerText="";
		if (Aplicacion.instance.settings.sdkVersion>=11) 
			ViewHelper.setSoftwareLayer(this);
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.mycustomcomponent);
		centerX = a.getFloat(R.styleable.mycustomcomponent_foo_x, 0);
		centerY = a.getFloat(R.styleable.mycustomcomponent_foo_y, 0);
		angle = a.getFloat(R.styleable.mycustomcomponent_foo_ang, 0);
		circleRadius = a.getFloat(R.styleable.mycustomcomponent_foo_rad, 0);
		caption = a.getString(R.styleable.mycustomcomponent_foo_text);
		a.recycle();
	}

	public float getCenterX() {
		return centerX;
	}

	public void setCenterX(float centerX) {
		this.centerX = centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public void setCenterY(float centerY) {
		this.centerY = centerY;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
	}
 
	/**
	 * Only the outer line uses this typeface, and the inner line always uses fontMediumAw. Setting
	 * it rebuilds the paths right away.
	 */
	public void setTypeface(Typeface tp) {
		typeface=tp;
		outerTextPaint.setTypeface(tp);
		buildPaths();
	}
	/**
	 * radius here is the full shorter side. Example: bounds 200x160 give radius 160. Two lines use
	 * outer size 16 on a 104 circle and inner size about 13.3 on an 88 circle. One line uses size
	 * 20 on an 88 circle.
	 */
	private void buildPaths() {
		if (outerTextPaint==null || Aplicacion.instance==null) return ;
		if (typeface==null) outerTextPaint.setTypeface(Aplicacion.instance.fontMediumAw); 
		outerTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		outerTextPaint.setColor(Color.WHITE);

		innerTextPaint.setTypeface(Aplicacion.instance.fontMediumAw); 
		innerTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		innerTextPaint.setColor(Color.WHITE);     

		//get background bounds
		if (getBackground()==null) return;
		
		outerTextPath = new Path();
		innerTextPath = new Path();
		Rect bound = getBackground().getBounds();
		float height = bound.height();
		float width  = bound.width();
		float radius;
		if(height<width)           		
			radius=height;        	
		else           		
			radius=width;

		// This check comes after the path objects are replaced. A zero-sized background leaves
		// empty paths and pathBuilt false.
		if (width+height==0.0F) return;
		//circular text
		//reverse text direction for angles below -180
		boolean revert = (angle < -180);
		// A null caption draws no text. "#" splits it into lines, and any segments after the
		// second are ignored.
		if(caption!=null && caption.length()>0) {
			String[] s = caption.split("#");
			if (s.length>1) {
				//two lines: outer and inner circle
				outerTextPaint.setTextSize(radius/10);

				innerTextPaint.setTextSize(radius/12);

				outerTextPath.addCircle(width*centerX,height*centerY,radius*0.65F, revert?Path.Direction.CCW:Path.Direction.CW); 
				innerTextPath.addCircle(width*centerX,height*centerY,radius*0.55F, revert?Path.Direction.CCW:Path.Direction.CW); 

				if (revert){
					innerText = s[0];
					outerText = s[1];
					float outwidth = outerTextPaint.measureText(outerText);
					float innwidth = innerTextPaint.measureText(innerText);
					// 28.64789 is 90/π, so width*28.64789/r is half the text's arc in degrees.
					// Offsetting angle by it centres the text on angle. Example: width 104 on
					// r 104 gives 1 rad, so the offset is about 28.6°.
					this.outerAngle=angle+outwidth*28.64789F/(radius*0.65F);
					this.innerAngle = angle +innwidth*28.64789F/(radius*0.55F);
				} else {
					outerText = s[0];
					innerText = s[1];
					float outwidth = outerTextPaint.measureText(outerText);
					float innwidth = innerTextPaint.measureText(innerText);
					this.outerAngle=angle-outwidth*28.64789F/(radius*0.65F);
					this.innerAngle = angle - innwidth*28.64789F/(radius*0.55F);
				}
			} else {
				//single line
				outerText=s[0];
				outerTextPaint.setTextSize(radius/8);
				outerTextPath.addCircle(width*centerX,height*centerY,radius*0.55F, revert?Path.Direction.CCW:Path.Direction.CW); 
				float outwidth = outerTextPaint.measureText(s[0]);
				if (revert) 
					this.outerAngle=angle+outwidth*28.64789F/(radius*0.55F);
				else
					this.outerAngle=angle-outwidth*28.64789F/(radius*0.55F);

			}
		}

		// Set even when caption is empty, so the paths are not rebuilt on every draw.
		pathBuilt=true;

	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!pathBuilt) buildPaths();
		Drawable d = getBackground();
		Rect r = d.getBounds();
		d.draw(canvas);        
		if (outerText.length()>0){

			canvas.save();
			//rotate canvas on pivot point:       	
			canvas.rotate(this.outerAngle, centerX*r.width(), centerY*r.height());
			canvas.drawTextOnPath(outerText,outerTextPath,0,0,outerTextPaint);	       
			canvas.restore();
		}
		if (innerText.length()>0){
			canvas.save();
			//rotate canvas on pivot point:       	
			canvas.rotate(this.innerAngle, centerX*r.width(), centerY*r.height());
			canvas.drawTextOnPath(innerText,innerTextPath,0,0,innerTextPaint);	       
			canvas.restore();
		}
	}


}
