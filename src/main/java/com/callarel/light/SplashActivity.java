/*
 * Shows a splash layout, then after a delay routes to PasswordActivity, or to a Bluetooth popup
 * when AppUtil.checkBluetooth fails. The navigate Runnable is posted 1.5 s after onPostCreate and
 * again 1 s after the popup returns, so the check repeats until it passes. While the checks pass,
 * onPostCreate and onResume close all BLE connections and mark a scan pending, and onPause clears
 * that flag.
 */
package com.callarel.light;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.callarel.light.ble.BleManager;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;

public class SplashActivity extends AppCompatActivity {
	private Context context = null;
	private String className = getClass().getSimpleName();
	public static boolean isActive = true;
	private final int popupRequestCode = 100;
	private final int marketRequestCode = 101;
	/**
	 * The Handler is created during construction on the UI thread, so runnables posted to it run
	 * on the main looper.
	 */
	private Handler handler = new Handler();

	private Runnable navigateRunnable = new Runnable() {

		@Override
		public void run() {
			if (!AppUtil.checkBluetooth(context, popupRequestCode)) {
				Intent popupIntent = new Intent(context, PopupActivity.class);
				popupIntent.putExtra("popup_mode", 1);
				startActivityForResult(popupIntent, popupRequestCode);
			} else {
				Intent intent = new Intent(context, PasswordActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Whatever result the popup returns, navigation is retried 1 s later, which re-runs
			// the Bluetooth check.
			case popupRequestCode: {
				handler.postDelayed(navigateRunnable, 1000);
				break;
			}
			case marketRequestCode: {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(marketLaunch);

				finish();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		context = getApplicationContext();

		// Every known lamp's mode is set to -1 before navigation starts.
		for (LampDevice lamp: LampManager.getInstance().getLamps()) {
			lamp.setMode(-1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable stops it from starting another activity after this one is
		// destroyed.
		handler.removeCallbacks(navigateRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (AppUtil.checkBluetooth(context, popupRequestCode)) {
			BleManager.getInstance().setScanPending(false);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		handler.postDelayed(navigateRunnable, 1500);

		if (AppUtil.checkBluetooth(context, popupRequestCode)) {
			BleManager.getInstance().closeAllConnections();
			BleManager.getInstance().setScanPending(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppUtil.checkBluetooth(context, popupRequestCode)) {
			BleManager.getInstance().closeAllConnections();
			BleManager.getInstance().setScanPending(true);
		}
	}
}
