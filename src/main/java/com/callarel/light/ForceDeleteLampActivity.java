/*
 * Lets the user pick registered lamps and remove them from LampManager through a prompt step, then
 * either a no-lamp step or a selectable list of every registered lamp, a confirmation popup, and a
 * success screen that returns to MainActivity. showStep is the one place that switches the visible
 * views, and it records the current step in the step field. onClick and onBackPressed read that
 * field to decide what the next button and the back key do. Lamps are removed only in
 * onActivityResult, after the popup for request 4672 returns RESULT_OK.
 */
package com.callarel.light;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.light.adapter.LampListAdapter;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ForceDeleteLampActivity extends AppCompatActivity implements View.OnClickListener {
	public static boolean enabled = true;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * layout objects
	 */
	private LinearLayout contentLayout, successLayout;
	private TextView titleText, messageText, noLampText;
	private Button actionButton;
	private LampListAdapter lampAdapter;
	/**
	 * Backing list shared with lampAdapter; it is refilled in place and followed by
	 * notifyDataSetChanged, so the adapter keeps seeing the same instance.
	 */
	private ArrayList<Pair<LampDevice, String>> lampItems;
	private ListView lampListView;
	/**
	 * vars
	 */
	private final int stepPrompt = 0;
	private final int stepNoLamp = 1;
	private final int stepRegistered = 2;
	private final int stepSuccess = 3;

	/**
	 * Stays -1 until onCreate calls showStep(stepPrompt); -1 matches no step, so no step case in
	 * onClick runs before then.
	 */
	private int step = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layout widget setting
		setContentView(R.layout.activity_force_delete_lamp);
		((GSTActionBar) findViewById(R.id.gstActionbar))
				.setOnClickListener(this);
		contentLayout = (LinearLayout) findViewById(R.id.layoutContents);
		successLayout = (LinearLayout) findViewById(R.id.layoutSuccess);
		titleText = (TextView) findViewById(R.id.txt01);
		messageText = (TextView) findViewById(R.id.txt02);
		noLampText = (TextView) findViewById(R.id.txt03);
		actionButton = (Button) findViewById(R.id.btnNext);
		// scan lamp list setting
		lampItems = new ArrayList<Pair<LampDevice, String>>();
		lampAdapter = new LampListAdapter(this, lampItems);
		lampListView = (ListView) findViewById(R.id.listViewScanLamp);
		lampListView.setDivider(null);
		lampListView.setDividerHeight(0);
		lampListView.setAdapter(lampAdapter);
		showStep(stepPrompt);
	}

	/**
	 * Stores the given step, then sets the title, message, button text and visibilities for it; a
	 * value matching no case is stored but changes no views.
	 */
	private void showStep(int step) {
		this.step = step;
		switch (step) {
		case stepPrompt:
			// set views
			titleText.setText(R.string.activity_force_delete_lamp_text1);
			messageText.setText(R.string.activity_force_delete_lamp_text2);
			messageText.append("\n" + getString(R.string.activity_force_delete_lamp_text3));
			actionButton.setText(R.string.do_force_delete_lamp);
			// set visibilities
			actionButton.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list's space in the layout while it is not in
			// use.
			lampListView.setVisibility(View.INVISIBLE);
			successLayout.setVisibility(View.GONE);
			break;
		case stepNoLamp:
			// set views
			titleText.setText(R.string.activity_add_lamp_text1_no_lamp);
			messageText.setText(R.string.activity_add_lamp_text2_no_lamp);
			noLampText.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.do_force_delete_lamp);
			// set visibilities
			actionButton.setVisibility(View.VISIBLE);
			lampListView.setVisibility(View.INVISIBLE);
			successLayout.setVisibility(View.GONE);
			break;
		case stepRegistered:
			// set views
			titleText.setText(String.format(
					getString(R.string.activity_add_lamp_text1_reg_lamp),
					String.valueOf(lampItems.size())));
			messageText.setText(R.string.activity_add_lamp_text2_reg_lamp);
			noLampText.setVisibility(View.GONE);
			actionButton.setText(R.string.force_delete_lamp);
			// set visibilities
			actionButton.setVisibility(View.VISIBLE);
			lampListView.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			break;
		case stepSuccess:
			// set visibilities;
			contentLayout.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			// After 1500 ms, MainActivity starts with CLEAR_TASK and NEW_TASK, which drops this
			// activity and everything under it from the task.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(ForceDeleteLampActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}, 1500);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4672:
			if (resultCode == Activity.RESULT_OK) {
				// Reached only when the confirmation popup for request 4672 returns RESULT_OK; a
				// cancel leaves both the lamps and the step unchanged.
				for (LampDevice lampDevice : lampAdapter.getSelectedLamps()) {
					LampManager.getInstance().removeLamp(lampDevice);
				}
				showStep(stepSuccess);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The prompt and no-lamp steps use the default back action. From stepRegistered, 2 - 2
		// gives stepPrompt, and from stepSuccess the screen switches to stepNoLamp.
		if (step <= stepNoLamp) {
			super.onBackPressed();
		} else {
			showStep(step == stepRegistered ? step - stepRegistered : stepNoLamp);
		}
	}

	@Override
	public void onClick(final View view) {
		// Disables the tapped view for 500 ms to ignore repeated taps; the timer cancels itself
		// after its single run and re-enables the view on the UI thread.
		view.setEnabled(false);
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				ForceDeleteLampActivity.this.runOnUiThread(new Runnable() {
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
		case R.id.btnLeft:
			onBackPressed();
			break;
		case R.id.btnRight2:
			finish();
			break;
		case R.id.btnNext:
			switch (step) {
			case stepPrompt:
				// With no registered lamps, the no-lamp step is shown instead of an empty list.
				if (LampManager.getInstance().getLamps().size() == 0) {
					showStep(stepNoLamp);
				} else {
					// The list is rebuilt from LampManager on every pass, so earlier entries are
					// dropped; each lamp is paired with the tag "FORCE_DELETE" for the adapter.
					lampItems.clear();
					for (int i = 0; i < LampManager.getInstance().getLamps()
							.size(); i++) {
						Pair<LampDevice, String> pairItem = new Pair<LampDevice, String>(
								LampManager.getInstance().getLamps().get(i), "FORCE_DELETE");
						lampItems.add(pairItem);
					}
					lampAdapter.notifyDataSetChanged();
					showStep(stepRegistered);
				}
				break;
			case stepRegistered:
				// With nothing selected, a popup with a 2000 ms timeout reports it and the step
				// stays stepRegistered; otherwise a confirmation popup opens for request 4672.
				if (lampAdapter.getSelectedLamps().size() == 0) {
					Intent intent = new Intent(view.getContext(),
							PopupActivity.class);
					intent.putExtra("popup_mode", 9);
					intent.putExtra("popup_body_text",
							getString(R.string.selected_nothing_lamp));
					intent.putExtra("popup_timeout", 2000);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							PopupActivity.class);
					intent.putExtra("popup_mode", 4);
					intent.putExtra("popup_body_text",
							getString(R.string.popup_text_force_delete_confirm));
					startActivityForResult(intent, 4672);

				}
				break;
			}
			break;
		}
	}
}
