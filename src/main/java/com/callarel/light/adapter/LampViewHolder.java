/*
 * Holds the widgets of one built lamp page together with that lamp's address, so a page's controls
 * can be reached and updated in place by lamp address.
 */
package com.callarel.light.adapter;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.light.components.CustomSeekBar;
import com.callarel.light.components.SeekArc;

public class LampViewHolder {
	public TextView nameText;
	public TextView brightnessText;
	public TextView colorText;

	public CustomSeekBar colorBar;
	public SeekArc brightnessArc;

	public ImageButton powerButton;
	public ImageButton moodButton;
	public LinearLayout alarmLayout;
	public LinearLayout autoLayout;
	public LinearLayout timerLayout;
	public LinearLayout securityLayout;
	public String address;

	public LampViewHolder(){
	}
}
