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
 * centre is (foo_x, foo_y) as fractions of the background width and height, and foo_ang sets the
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

	private float foo_x;
	private float foo_y;
	private float foo_ang;
	private float foo_rad;
	public String getFoo_text() {
		return foo_text;
	}

	public void setFoo_text(String foo_text) {
		this.foo_text = foo_text;
	}

	private String foo_text;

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
		foo_x = a.getFloat(R.styleable.mycustomcomponent_foo_x, 0);
		foo_y = a.getFloat(R.styleable.mycustomcomponent_foo_y, 0);
		foo_ang = a.getFloat(R.styleable.mycustomcomponent_foo_ang, 0);
		foo_rad = a.getFloat(R.styleable.mycustomcomponent_foo_rad, 0);
		foo_text = a.getString(R.styleable.mycustomcomponent_foo_text);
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
		foo_x = a.getFloat(R.styleable.mycustomcomponent_foo_x, 0);
		foo_y = a.getFloat(R.styleable.mycustomcomponent_foo_y, 0);
		foo_ang = a.getFloat(R.styleable.mycustomcomponent_foo_ang, 0);
		foo_rad = a.getFloat(R.styleable.mycustomcomponent_foo_rad, 0);
		foo_text = a.getString(R.styleable.mycustomcomponent_foo_text);
		a.recycle();
	}

	public float getFoo_x() {
		return foo_x;
	}

	public void setFoo_x(float foo_x) {
		this.foo_x = foo_x;
	}

	public float getFoo_y() {
		return foo_y;
	}

	public void setFoo_y(float foo_y) {
		this.foo_y = foo_y;
	}

	public float getFoo_ang() {
		return foo_ang;
	}

	public void setFoo_ang(float foo_ang) {
		this.foo_ang = foo_ang;
	}

	public float getFoo_rad() {
		return foo_rad;
	}

	public void setFoo_rad(float foo_rad) {
		this.foo_rad = foo_rad;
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
		boolean revert = (foo_ang < -180);
		// A null foo_text draws no text. "#" splits it into lines, and any segments after the
		// second are ignored.
		if(foo_text!=null && foo_text.length()>0) {
			String[] s = foo_text.split("#");
			if (s.length>1) {
				//two lines: outer and inner circle
				outerTextPaint.setTextSize(radius/10);

				innerTextPaint.setTextSize(radius/12);

				outerTextPath.addCircle(width*foo_x,height*foo_y,radius*0.65F, revert?Path.Direction.CCW:Path.Direction.CW); 
				innerTextPath.addCircle(width*foo_x,height*foo_y,radius*0.55F, revert?Path.Direction.CCW:Path.Direction.CW); 

				if (revert){
					innerText = s[0];
					outerText = s[1];
					float outwidth = outerTextPaint.measureText(outerText);
					float innwidth = innerTextPaint.measureText(innerText);
					// 28.64789 is 90/π, so width*28.64789/r is half the text's arc in degrees.
					// Offsetting foo_ang by it centres the text on foo_ang. Example: width 104 on
					// r 104 gives 1 rad, so the offset is about 28.6°.
					this.outerAngle=foo_ang+outwidth*28.64789F/(radius*0.65F);
					this.innerAngle = foo_ang +innwidth*28.64789F/(radius*0.55F);
				} else {
					outerText = s[0];
					innerText = s[1];
					float outwidth = outerTextPaint.measureText(outerText);
					float innwidth = innerTextPaint.measureText(innerText);
					this.outerAngle=foo_ang-outwidth*28.64789F/(radius*0.65F);
					this.innerAngle = foo_ang - innwidth*28.64789F/(radius*0.55F);
				}
			} else {
				//single line
				outerText=s[0];
				outerTextPaint.setTextSize(radius/8);
				outerTextPath.addCircle(width*foo_x,height*foo_y,radius*0.55F, revert?Path.Direction.CCW:Path.Direction.CW); 
				float outwidth = outerTextPaint.measureText(s[0]);
				if (revert) 
					this.outerAngle=foo_ang+outwidth*28.64789F/(radius*0.55F);
				else
					this.outerAngle=foo_ang-outwidth*28.64789F/(radius*0.55F);

			}
		}

		// Set even when foo_text is empty, so the paths are not rebuilt on every draw.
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
			canvas.rotate(this.outerAngle, foo_x*r.width(), foo_y*r.height());
			canvas.drawTextOnPath(outerText,outerTextPath,0,0,outerTextPaint);	       
			canvas.restore();
		}
		if (innerText.length()>0){
			canvas.save();
			//rotate canvas on pivot point:       	
			canvas.rotate(this.innerAngle, foo_x*r.width(), foo_y*r.height());
			canvas.drawTextOnPath(innerText,innerTextPath,0,0,innerTextPaint);	       
			canvas.restore();
		}
	}


}
