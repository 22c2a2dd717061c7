// Stand-in for the colour-picker preference com.att.preference.colorpicker.ColorPickerPreference (a fork of
// margaritov's ColorPickerPreference; not served on Maven Central). A preference that stores an int colour:
// a click opens a small dialog with red, green, blue and alpha sliders over a preview; OK hands the colour to
// the change listener and persists it with persistInt. The summary shows it as "#AARRGGBB".
package com.att.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.preference.Preference;

public class ColorPickerPreference extends Preference {
    private int value = Color.BLACK;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** "#AARRGGBB" for a colour, e.g. 0xff00aeef gives "#FF00AEEF". */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    /** Accepts "#RRGGBB", "#AARRGGBB" or a plain int. */
    public static int convertToColorInt(String argb) {
        return argb.startsWith("#") ? Color.parseColor(argb) : (int) Long.parseLong(argb);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String s = a.getString(index);
        return s == null ? Color.BLACK : convertToColorInt(s);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (defaultValue instanceof Integer ? (Integer) defaultValue : value);
        if (!restorePersistedValue) persistInt(value);
        setSummary(convertToARGB(value));
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onClick() {
        final Context c = getContext();
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(c);
        box.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        final SeekBar[] bars = new SeekBar[4];
        final int[] shifts = {16, 8, 0, 24};
        SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                preview.setBackgroundColor(compose(bars));
            }
            public void onStartTrackingTouch(SeekBar s) {
            }
            public void onStopTrackingTouch(SeekBar s) {
            }
        };
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(c);
            bars[i].setMax(255);
            bars[i].setProgress((value >>> shifts[i]) & 0xff);
            bars[i].setOnSeekBarChangeListener(l);
            bars[i].setTag(shifts[i]);
            box.addView(bars[i]);
        }
        preview.setBackgroundColor(value);
        new AlertDialog.Builder(c).setTitle(getTitle()).setView(box)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        setValue(compose(bars));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    static int compose(SeekBar[] bars) {
        int color = 0;
        for (SeekBar b : bars) color |= (b.getProgress() & 0xff) << (Integer) b.getTag();
        return color;
    }

    /** Sets the colour as if picked: the change listener may refuse it. */
    public void setValue(int color) {
        if (!callChangeListener(color)) return;
        value = color;
        persistInt(color);
        setSummary(convertToARGB(color));
        notifyChanged();
    }
}
