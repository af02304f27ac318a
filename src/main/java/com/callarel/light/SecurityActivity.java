/*
 * Shows a switch and a history list for the lamp whose id arrives in the "ADDRESS" extra. Toggling
 * the switch shows a progress dialog and sends a switch command to that lamp. When a result comes
 * back through onFinish, a timed popup is shown if the switch is on.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.ble2.FinishListener;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;

public class SecurityActivity extends AppCompatActivity implements View.OnClickListener, FinishListener {
	private String address;
	private LampDevice lamp = null;
	private Switch onOffSwitch;
	private ListView historyList;
	private TextView historyText;

	/**
	 * Invoked through the FinishListener interface. The result argument is not inspected; only the
	 * switch's current state decides whether the popup with a 2000 ms timeout starts.
	 */
	@Override
	public void onFinish(int result) {
		if (onOffSwitch.isChecked()) {
			Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
			intent.putExtra("popup_mode", 10);
			intent.putExtra("popup_body_text", getString(R.string.popup_start_security_mode));
			intent.putExtra("popup_timeout", 2000);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnLeft: {
				onBackPressed();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);
		((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);

		// If no lamp matches the id, a toast is shown and the activity finishes before any view
		// below is wired, so lamp is non-null for the rest of onCreate and in the switch listener.
		address = getIntent().getStringExtra("ADDRESS");
		lamp = LampManager.getInstance().findLampById(address);
		if (lamp == null) {
			Toast.makeText(this, "잘못된 접근 방식입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((GSTActionBar) findViewById(R.id.gstActionbar)).getTitleView().setText(getString(R.string.alarm) + "/" + lamp.getLabel());

		onOffSwitch = (Switch) findViewById(R.id.switchOnOff);
		// The listener fires on every checked change. It reads isChecked from the switch rather
		// than from the parameter; both hold the same value here.
		onOffSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtil.showProgressDialog(SecurityActivity.this, getString(R.string.connecting), getString(R.string.connecting_guide));
				lamp.sendSwitchCommand(onOffSwitch.isChecked(), 96, new ErrorPopupNotifier(SecurityActivity.this));
			}
		});

		String[] strings = {"테스트 1입니다.", "테스트 2입니다.", "테스트 3입니다."};
		historyText = (TextView) findViewById(R.id.txtHistory);
		historyList = (ListView) findViewById(R.id.listHistory);
		// Each row uses listview_security_history as its item layout. The count written into
		// historyText is the array length, 3.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview_security_history, strings);
		historyList.setAdapter(adapter);
		historyText.setText(String.format(getString(R.string.activity_security_have_history), String.valueOf(strings.length)));
	}
}
