/*
 * Fakes letter spacing by putting a non-breaking space between each pair of characters and scaling
 * each space's width by (letterSpacing + 1) / 10. getText returns the unspaced originalText, and
 * each setText or setLetterSpacing rebuilds the display from it.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends MiTextViewFont {
	public LetterSpacingTextView(Context context) {
		super(context);
	}

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private float letterSpacing = 0;

	@Override
	public float getLetterSpacing() {
	    return letterSpacing;
	}

	@Override
	public void setLetterSpacing(float letterSpacing) {
	    this.letterSpacing = letterSpacing;
	    applyLetterSpacing();
	}

	/**
	 * Null text is stored as an empty string, so getText returns "" rather than null after such a
	 * setText.
	 */
	private CharSequence originalText;

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
	    originalText = text == null ? "" : text;
	    applyLetterSpacing();
	}
	
	@Override
	public CharSequence getText() {
	    return originalText;
	}

	private void applyLetterSpacing() {
	    StringBuilder builder = new StringBuilder();
	    int len = originalText == null ? 0 : originalText.length();
	    for (int i = 0; i < len; i++) {
	        // Example: "abc" becomes "a b c", with spaces at indices 1 and 3 for the loop below to
	        // scale; spans on the given text are not copied.
	        builder.append(originalText.charAt(i));
	        if(i+1 < len) {
	        	builder.append("\u00a0"); //non-breaking space between characters
	        }
	    }
	    String spacedText = builder.toString();
	    SpannableString finalText = new SpannableString(spacedText);
	    if (spacedText.length() > 1) {
	        for (int i = 1; i < spacedText.length(); i+=2) {
	            // letterSpacing 0 gives a 0.1 scale, and 9 gives a full-width space.
	            finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
	                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	    }
	    super.setText(finalText, TextView.BufferType.SPANNABLE);
	}
}
