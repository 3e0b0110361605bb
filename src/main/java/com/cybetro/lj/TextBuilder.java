package com.cybetro.lj;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

/**
 * Builds a styled text for a TextView.
 */
public class TextBuilder {
	private SpannableString span;

	public TextBuilder(String text) {
		span = new SpannableString(text);
	}

	/**
	 * Bolds the first occurrence of part, or the whole text when part is null.
	 */
	public void addBold(String part) {
		String text = span.toString();
		int start = part == null ? 0 : text.indexOf(part);
		if (start < 0) return;
		int end = part == null ? text.length() : start + part.length();
		span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public Spannable getSpan() {
		return span;
	}
}
