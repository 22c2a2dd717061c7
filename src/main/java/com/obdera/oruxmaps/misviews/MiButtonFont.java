/*
 * A button that takes the application's fontMediumAw typeface in each constructor, right after the
 * superclass has built the view from its context and attributes.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obdera.oruxmaps.Aplicacion;

public class MiButtonFont extends Button {
    public MiButtonFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no Aplicacion instance the button keeps its default typeface instead of failing.
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontMediumAw); 
    }
    
    public MiButtonFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontMediumAw); 
    }
    
    public MiButtonFont(Context context) {
        super(context);
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontMediumAw); 
    }
}
