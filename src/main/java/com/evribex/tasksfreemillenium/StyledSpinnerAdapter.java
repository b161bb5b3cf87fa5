/*
 * Feeds a spinner from a string array and styles its two kinds of view separately. The closed
 * spinner's SpinnerText view gets a text colour, typeface and pixel text size. Each drop-down
 * row's CheckText view gets its own colour and, on Android 5.0 and later, a check-mark tint. Both
 * methods restyle the view that ArrayAdapter returns on every call, so a recycled view never keeps
 * styling from an earlier row.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

class StyledSpinnerAdapter extends ArrayAdapter<String> {
	private final int textColor;
	private final int dropDownTextColor;
	private final Typeface typeface;
	private final float textSize;
	private ColorStateList checkTintList = null;
	private boolean tintEnabled = false;

	/**
	 * Mind the argument order: the drop-down colour comes before the selected-item colour.
	 */
	StyledSpinnerAdapter(Context context, int layoutResId, String[] data, int dropDownTextColor, int textColor, Typeface typeface, float textSize, ColorStateList checkTintList) {
		super(context, layoutResId, data);
		this.dropDownTextColor = dropDownTextColor;
		this.textColor = textColor;
		this.typeface = typeface;
		this.textSize = textSize;
		this.checkTintList = checkTintList;
		tintEnabled = isTintSupported();
	}

	private boolean isTintSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	@SuppressLint("NewApi")
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		CheckedTextView checkedText = (CheckedTextView) view.findViewById(R.id.CheckText);
		checkedText.setTextColor(dropDownTextColor);

		try {
			if (tintEnabled)
				checkedText.setCheckMarkTintList(checkTintList);
		} catch (Exception ignored) {
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView selectedText = (TextView) view.findViewById(R.id.SpinnerText);
		selectedText.setTextColor(textColor);
		selectedText.setTypeface(typeface);
		// textSize is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
		// time as sp.
		selectedText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
		return view;
	}
}
