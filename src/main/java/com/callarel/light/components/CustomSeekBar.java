/*
 * A SeekBar whose setBarEnabled behaves differently by platform. Above API 22 it only swaps
 * between the enabled and disabled progress drawables and leaves the bar interactive. On API 22
 * and below it calls setEnabled instead.
 */
package com.callarel.light.components;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.callarel.light.R;

public class CustomSeekBar extends AppCompatSeekBar {

	private boolean enabled = false;

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBarEnabled(boolean value) {
		enabled = value;

		if (Build.VERSION.SDK_INT > 22) {
			if (value) {
				this.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_custom_progress));
			} else {
				this.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_custom_progress_disable));
			}
		} else {
			this.setEnabled(value);
		}
	}
}
