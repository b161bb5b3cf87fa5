/*
 * Supplies list rows from a string array, recolouring each row's CheckedTextView text and, on
 * Android 5.0 and later, tinting its check mark with the given colour list.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

class ChoiceListAdapter extends ArrayAdapter<String> {
	private final int textColor;
	private ColorStateList checkTintList = null;
	private boolean tintEnabled = false;

	ChoiceListAdapter(Context context, int layoutResId, String[] data, int textColor, ColorStateList checkTintList) {
		super(context, layoutResId, data);
		this.textColor = textColor;
		this.checkTintList = checkTintList;
		// Checked once at construction, because setCheckMarkTintList exists only from API 21; this
		// is also why NewApi lint is suppressed on getView.
		tintEnabled = isTintSupported();
	}

	private boolean isTintSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The row layout needs a CheckedTextView with id CheckText, or the cast or the
		// setTextColor call throws.
		CheckedTextView checkedText = (CheckedTextView) view.findViewById(R.id.CheckText);
		checkedText.setTextColor(textColor);

		try {
			if (tintEnabled)
				checkedText.setCheckMarkTintList(checkTintList);
		} catch (Exception ignored) {
		}
		return view;
	}
}
