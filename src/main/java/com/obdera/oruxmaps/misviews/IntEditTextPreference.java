/*
 * Stores an edit-text preference as an int, parsing typed text on save and turning the stored int
 * back into text on read.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
            // The caller's default is ignored; an unset key reads back as "-1".
            return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
            try {
                    // Text like "", "3.5" or "12 " saves nothing and returns false.
                    return persistInt(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                    return false;
            }
    }
}
