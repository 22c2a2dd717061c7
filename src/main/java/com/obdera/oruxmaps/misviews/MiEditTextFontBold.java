/*
 * An edit text drawn in the application's fontBold typeface, applied in each constructor after the
 * superclass setup; otherwise it behaves as a plain EditText.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;

public class MiEditTextFontBold extends EditText {

    public MiEditTextFontBold(Context context, AttributeSet attrs) {
        super(context, attrs);        
        // When Aplicacion.instance is null the default typeface stays, so no exception is thrown
        // here.
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontBold); 
    }
    
    public MiEditTextFontBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontBold); 
    }
    
    public MiEditTextFontBold(Context context) {
        super(context);
        if (Aplicacion.instance!=null)
        	this.setTypeface(Aplicacion.instance.fontBold); 
    }
}
