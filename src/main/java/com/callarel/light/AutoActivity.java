/*
 * Edits one lamp's automatic mode: an on/off switch and a day or night choice, loaded from the
 * LampDevice that LampManager finds by the ADDRESS extra. Edits only set settingsChanged, and
 * nothing is sent while the user stays on the screen. Leaving with changes opens a confirmation
 * popup. Its result either saves and sends the settings through sendAutoSettings or closes the
 * screen without sending.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.callarel.light.components.GSTActionBar;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AutoActivity extends AppCompatActivity implements View.OnClickListener
{
	private String lampAddress;
	private LampDevice lamp;
	private Switch switchOnOff;
	private FrameLayout layoutOff;

	private RelativeLayout layoutDay;
	private RelativeLayout layoutNight;
	/**
	 * Set by a day or night tap or by a switch change. It is cleared at the end of onCreate and
	 * again in sendAutoSettings, and onBackPressed reads it to decide whether to ask before
	 * leaving.
	 */
	private boolean settingsChanged;

	/**
	 * The day/night choice is written to the lamp and handed to LampManager before the command is
	 * sent. Day maps to autoDay, which matches how onCreate reads it back.
	 */
	private void sendAutoSettings()
	{
		settingsChanged = false;
		lamp.setAutoDay(layoutDay.isSelected());
		LampManager.getInstance().saveLamp(lamp);

		AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
		// The second argument is 80 when day is selected and 88 otherwise; errors while sending go
		// to an ErrorPopupNotifier on the application context.
		lamp.sendSwitchCommand(
				switchOnOff.isChecked(),
				layoutDay.isSelected() ? 80 : 88,
				new ErrorPopupNotifier(LightApplication.appContext));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 4688:
			{
				// RESULT_OK from the confirmation popup applies the changes; any other result
				// closes the screen and drops them.
				if(resultCode == RESULT_OK)
				{
					sendAutoSettings();
				}
				else
				{
					finish();
				}

				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		if(settingsChanged)
		{
			// Mode 4 popup shows the changed-data confirmation text; its answer comes back in
			// onActivityResult under request 4688.
			Intent intent = new Intent(this, PopupActivity.class);
			intent.putExtra("popup_mode", 4);
			intent.putExtra("popup_body_text", getString(R.string.popup_text_changed_data_confirm));
			startActivityForResult(intent, 4688);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final View v)
	{
		// 일정 시간 항목을 비 활성화 시킴
		v.setEnabled(false);
		// The timer runs on its own thread, so re-enabling is posted back to the UI thread, and
		// cancelling it inside its task ends that thread after the single run. Repeat taps on the
		// same view are blocked for 500 ms.
		final Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			public void run()
			{
				t.cancel();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							v.setEnabled(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

			}
		}, 500);

		switch (v.getId())
		{
			case R.id.layoutDay:
			{
				settingsChanged = true;
				layoutDay.setSelected(true);
				layoutNight.setSelected(false);
				break;
			}

			case R.id.layoutNight:
			{
				settingsChanged = true;
				layoutDay.setSelected(false);
				layoutNight.setSelected(true);
				break;
			}

			// Both the cancel button and the action bar's left button go through onBackPressed, so
			// unsent changes still raise the confirmation.
			case R.id.btnCancel:
			case R.id.btnLeft:
			{
				onBackPressed();
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto);
		((GSTActionBar)findViewById(R.id.gstActionbar)).setOnClickListener(this);

		lampAddress = getIntent().getStringExtra("ADDRESS");
		lamp = LampManager.getInstance().findLampById(lampAddress);
		// An address with no known lamp closes the screen at once; returning here keeps the rest
		// of onCreate from touching a null lamp.
		if(lamp == null)
		{
			Toast.makeText(this, "잘못된 접근 방식입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((GSTActionBar)findViewById(R.id.gstActionbar)).getTitleView().setText(getString(R.string.alarm) + "/" + lamp.getLabel());

		layoutDay = (RelativeLayout)findViewById(R.id.layoutDay);
		layoutNight = (RelativeLayout)findViewById(R.id.layoutNight);
		layoutOff = (FrameLayout)findViewById(R.id.layoutOff);
		switchOnOff = (Switch)findViewById(R.id.switchOnOff);

		// Levels 2 and 3 count as on; any other level shows the switch off.
		if((lamp.getLevel() == 2 || lamp.getLevel() == 3))
		{
			switchOnOff.setChecked(true);
		}
		else
		{
			switchOnOff.setChecked(false);
		}

		if(lamp.isAutoDay())
		{
			layoutDay.setSelected(true);
			layoutNight.setSelected(false);
		}
		else
		{
			layoutDay.setSelected(false);
			layoutNight.setSelected(true);
		}

		// Registered after the initial setChecked, so loading the stored state neither marks the
		// settings changed nor toggles layoutOff; layoutOff is set by hand just below for the same
		// reason.
		switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				settingsChanged = true;

				if(isChecked)
				{
					layoutOff.setVisibility(View.GONE);
				}
				else
				{
					layoutOff.setVisibility(View.VISIBLE);
				}
			}
		});

		layoutOff.setVisibility(switchOnOff.isChecked() ? View.GONE : View.VISIBLE);
		settingsChanged = false;
    }
}
