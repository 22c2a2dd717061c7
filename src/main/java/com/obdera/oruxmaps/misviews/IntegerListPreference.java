/*
 * A list preference whose entry values must all be integers and whose selected value is stored as
 * an int. After each change of entry values, validateEntryValues restores the prior array and
 * rethrows on the first non-integer.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {

    public IntegerListPreference(Context context, AttributeSet attrs) {
            super(context, attrs);

            // entry values must all be integers
            validateEntryValues(null);
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
            // Captured before the change so a failed check can roll back to it.
            CharSequence[] old = getEntryValues();
            super.setEntryValues(entryValues);

            // on integer parse failures the old values are restored
            validateEntryValues(old);
    }

    @Override
    public void setEntryValues(int entryValuesResId) {
            CharSequence[] old = getEntryValues();
            super.setEntryValues(entryValuesResId);

            // on integer parse failures the old values are restored
            validateEntryValues(old);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
            // A null default falls back to Integer.MIN_VALUE; a non-numeric default throws
            // NumberFormatException.
            return Integer.toString(getPersistedInt(defaultReturnValue != null ? Integer.parseInt(defaultReturnValue) : Integer.MIN_VALUE));
    }

    @Override
    protected boolean persistString(String value) {
            // A non-integer value throws NumberFormatException rather than returning false.
            return persistInt(Integer.parseInt(value));
    }

    private void validateEntryValues(CharSequence[] previousValues) {
            CharSequence[] entryValues = getEntryValues();
            if (entryValues != null) {
                    for (CharSequence entry : entryValues) {
                            try {
                                    Integer.parseInt(entry.toString());
                            } catch (NumberFormatException e) {
                                    // Calls super's setter so the rollback is not checked again;
                                    // when reached from the constructor it restores null.
                                    super.setEntryValues(previousValues);
                                    throw e;
                            }
                    }
            }
    }
}
