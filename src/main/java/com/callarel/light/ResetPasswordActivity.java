/*
 * Walks the user through a sequence of screens by rewriting the same title, description, sub-text
 * and button views for each state. setState is the only place that changes the state field and the
 * views. onClick advances the state each time btnNext is pressed. Reaching DONE shows the success
 * layout and, after 1.5 seconds, restarts the task at SplashActivity.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.light.components.GSTActionBar;

import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
	private String className = getClass().getSimpleName();
	public static boolean isActive = true;
	/**
	 * These state codes are used by setState and onClick; any value not listed here updates the
	 * state field but leaves the views unchanged.
	 */
	private final int STATE_START = 0;
	private final int STATE_CONNECT = 1;
	private final int STATE_NO_LAMP = 2;
	private final int STATE_INIT = 3;
	private final int STATE_DONE = 4;
	private int state = STATE_START;
	private LinearLayout resetLayout;
	private LinearLayout successLayout;
	private Button nextButton;
	private LinearLayout subTextLayout;
	private TextView titleView;
	private TextView descView;
	private TextView subText1View;
	private TextView subText2View;
	private TextView subText3View;

	/**
	 * Each case sets only the views it changes, so CONNECT, NO_LAMP and INIT rely on resetLayout
	 * already being visible from START. The state field is assigned before the switch, even for an
	 * unknown value.
	 */
	private void setState(int newState) {

		state = newState;
		switch (state) {

			case STATE_START: {
				resetLayout.setVisibility(View.VISIBLE);
				successLayout.setVisibility(View.GONE);

				descView.setVisibility(View.GONE);
				subTextLayout.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.do_reset_password);

				titleView.setText(R.string.activity_reset_password_start_text);
				subText1View.setText(R.string.activity_reset_password_start_sub_text1);
				subText2View.setText(R.string.activity_reset_password_start_sub_text2);
				subText3View.setText(R.string.activity_reset_password_start_sub_text3);
				break;
			}
			case STATE_CONNECT: {

				// descView and the sub-text block are mutually exclusive: states with a single
				// description hide the three sub-text lines, and the others hide descView.
				descView.setVisibility(View.VISIBLE);
				subTextLayout.setVisibility(View.GONE);
				nextButton.setText(R.string.do_connect_init_lamp);

				titleView.setText(R.string.activity_reset_password_connect_lamp_text1);
				descView.setText(R.string.activity_reset_password_connect_lamp_text2);
				break;
			}
			case STATE_NO_LAMP: {

				descView.setVisibility(View.GONE);
				subTextLayout.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.do_connect_init_lamp);

				titleView.setText(R.string.activity_reset_password_no_lamp_text);
				subText1View.setText(R.string.activity_reset_password_no_lamp_sub_text1);
				subText2View.setText(R.string.activity_reset_password_no_lamp_sub_text2);
				subText3View.setText(R.string.activity_reset_password_no_lamp_sub_text3);
				break;
			}
			case STATE_INIT: {

				descView.setVisibility(View.VISIBLE);
				subTextLayout.setVisibility(View.GONE);
				nextButton.setText(R.string.do_init);

				titleView.setText(R.string.activity_reset_password_init_lamp_text1);
				descView.setText(R.string.activity_reset_password_init_lamp_text2);
				break;
			}
			case STATE_DONE: {
				resetLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.VISIBLE);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// NEW_TASK with CLEAR_TASK removes this activity along with the rest of
						// the task before SplashActivity starts.
						Intent intent = new Intent(ResetPasswordActivity.this, SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}, 1500);
				break;
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Same 500 ms double-tap guard: the view is disabled now and re-enabled on the UI thread
		// when a fresh Timer fires.
		view.setEnabled(false);

		Timer clickTimer = new Timer();
		clickTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 500);

		switch (view.getId()) {
			case R.id.btnNext: {
				// The btnNext transition table is START to CONNECT, CONNECT to INIT, NO_LAMP to
				// CONNECT, and INIT to DONE; a press while in DONE changes nothing.
				switch (state) {
					case STATE_START: {
						setState(STATE_CONNECT);
						break;
					}

					case STATE_CONNECT: {
						setState(STATE_INIT);
						break;
					}

					case STATE_NO_LAMP: {
						setState(STATE_CONNECT);
						break;
					}

					case STATE_INIT: {
						setState(STATE_DONE);
						break;
					}
				}
				break;
			}

			// btnRight2 closes the screen from any state.
			case R.id.btnRight2: {
				finish();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);

		// Every view must be looked up before setState(STATE_START), because setState dereferences
		// each of them.
		nextButton = (Button) findViewById(R.id.btnNext);
		titleView = (TextView) findViewById(R.id.txt01);
		descView = (TextView) findViewById(R.id.txt02);
		subText1View = (TextView) findViewById(R.id.txtSub01);
		subText2View = (TextView) findViewById(R.id.txtSub02);
		subText3View = (TextView) findViewById(R.id.txtSub03);
		subTextLayout = (LinearLayout) findViewById(R.id.layoutSubText);
		resetLayout = (LinearLayout) findViewById(R.id.layoutResetPassword);
		successLayout = (LinearLayout) findViewById(R.id.layoutSuccess);

		setState(STATE_START);
	}
}
