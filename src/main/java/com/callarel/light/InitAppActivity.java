/*
 * Resets the app after the user confirms. Tapping the init button opens a confirmation popup for
 * request 4675. Only a RESULT_OK reply clears the lamps, restores default settings, deletes the
 * gnst.db database and empties the app data directory. The success layout then replaces the
 * contents, and after 1500 ms the app restarts at SplashActivity in a fresh task.
 */
package com.callarel.light;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.SettingsStore;

import java.util.Timer;
import java.util.TimerTask;

public class InitAppActivity extends AppCompatActivity implements View.OnClickListener {
	public static boolean enabled = true;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * layout objects
	 */
	private LinearLayout contentLayout, successLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layout widget setting
		setContentView(R.layout.activity_init_app);
		((GSTActionBar) findViewById(R.id.gstActionbar))
				.setOnClickListener(this);
		contentLayout = (LinearLayout) findViewById(R.id.layoutContents);
		// The contents start visible and the success layout hidden; onActivityResult swaps them
		// once the reset has run.
		contentLayout.setVisibility(View.VISIBLE);
		successLayout = (LinearLayout) findViewById(R.id.layoutSuccess);
		successLayout.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4675:
			if (resultCode == Activity.RESULT_OK) {
				// Lamps and settings are reset through LampManager and SettingsStore before
				// deleteDatabase and clearAppCache remove files.
				LampManager.getInstance().clearLamps();
				SettingsStore.resetDefaults();
				deleteDatabase("gnst.db");
				LightApplication.getInstance().clearAppCache();
				// set visibilities;
				contentLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// CLEAR_TASK with NEW_TASK drops every activity in the task, so pressing
						// back in SplashActivity does not return here.
						Intent intent = new Intent(InitAppActivity.this,
								SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}
				}, 1500);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(final View view) {
		// This is the same 500 ms tap guard as on the other screens: the view is disabled now and
		// re-enabled on the UI thread by a timer that cancels itself.
		view.setEnabled(false);
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				InitAppActivity.this.runOnUiThread(new Runnable() {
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
		case R.id.btnInit: {
			// Passing 0 and 0 asks for no transition animation.
			overridePendingTransition(0, 0);
			Intent intent = new Intent(this, PopupActivity.class);
			intent.putExtra("popup_mode", 4);
			intent.putExtra("popup_body_text",
					getString(R.string.init_app_popup_confirm));
			intent.putExtra("popup_ok_button_text",
					getString(R.string.init_app_popup_confirm_ok));
			intent.putExtra("popup_cancel_button_text", getString(R.string.no));
			startActivityForResult(intent, 4675);
		}
			break;
		default:
			break;
		}
	}
}
