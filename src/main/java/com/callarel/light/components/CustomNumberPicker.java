/*
 * A NumberPicker that restyles each child as it is added through any addView overload. An EditText
 * child gets 30sp text and is made non-focusable; other children pass through unchanged.
 */
package com.callarel.light.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNumberPicker(Context context) {
		super(context);
	}

	/**
	 * Styling runs after super.addView in every overload, so no path for adding a child can skip
	 * it.
	 */
	private void styleEditText(View child) {
		if (child instanceof EditText) {
			((EditText) child).setTextSize(30);
			((EditText) child).setFocusable(false);
		}
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		styleEditText(child);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		styleEditText(child);
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		styleEditText(child);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		styleEditText(child);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		styleEditText(child);
	}
}
