/*
 * Lets a preference dialog finish closing through the parent's onDismiss only when the typed text
 * parses as a double; otherwise a long error toast is shown instead.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Toast;

import com.aswings.R;
import com.obdera.oruxmaps.Aplicacion;

public class DoubleEditTextPreference extends MyEditTextPreference {

	public DoubleEditTextPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);		
	}

	public DoubleEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public DoubleEditTextPreference(Context context) {
		super(context);
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		   try {
			   // The parsed value is discarded; parseDouble trims spaces and accepts forms like
			   // "1e3" or "NaN".
			   Double.parseDouble(getEditText().getText().toString());
			   super.onDismiss(dialog);			   
		   } catch (Exception e) {
			   Aplicacion.instance.showToast(R.string.error_longitud,Toast.LENGTH_LONG);
		   }
	}
}
