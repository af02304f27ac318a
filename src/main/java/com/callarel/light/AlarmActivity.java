/*
 * Loads one lamp's alarm into an on/off switch and three pickers, and writes edits back to the
 * lamp. onCreate finds the lamp by the ADDRESS extra, builds the pickers and asks the lamp for its
 * status. When that call reports back, loadAlarm fills the controls on the UI thread. Repeat days
 * are edited in a popup (request 4681). dataChanged, set by the switch and picker listeners, makes
 * back ask for confirmation (request 4688): OK runs saveAlarm, and any other result closes the
 * screen.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.components.CustomNumberPicker;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.schedule.Schedule;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.LampAlarmDao;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits one lamp's alarm: on/off, repeat days and time. The repeat mask is kept in the lamp's
 * alarmRepeat. The time is kept in alarmTime, with the hour in the high byte and the minute in
 * the low byte.
 */
public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {
    private Schedule alarmSettings;
    /**
     * Resolved from the ADDRESS extra; every read and write of alarm data goes through this
     * object.
     */
    private LampDevice lamp;
    private String address;

    private TextView repeatText;
    private Switch onOffSwitch;

    private CustomNumberPicker amPmPicker;
    private CustomNumberPicker hourPicker;
    private CustomNumberPicker minutePicker;

    /**
     * Current repeat mask, one bit per day from 0x40 for Sunday down to 0x01 for Saturday; hour is
     * kept 0-23 and minute 0-59.
     */
    private int repeatWeek;
    private int hour;
    private int minute;

    private FrameLayout offLayout;
    /**
     * True once the user has changed something; decides whether back asks for confirmation.
     */
    private boolean dataChanged;
    /**
     * The mask as loaded from the lamp, used to tell whether the repeat popup changed it.
     */
    private int originalRepeatWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm);
        ((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);

        address = getIntent().getStringExtra("ADDRESS");
        lamp = LampManager.getInstance().findLampById(address);
        // A missing or unknown address shows a toast and closes the screen before any view is set
        // up.
        if (lamp == null) {
            Toast.makeText(this, "잘못된 접근 방식입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((GSTActionBar) findViewById(R.id.gstActionbar)).getTitleView().setText(getString(R.string.alarm) + "/" + lamp.getLabel());
        alarmSettings = LampAlarmDao.findAlarmByMac(lamp.getAddress());

        repeatText = (TextView) findViewById(R.id.txtRepeat);

        offLayout = (FrameLayout) findViewById(R.id.layoutOff);
        onOffSwitch = (Switch) findViewById(R.id.switchOnOff);
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataChanged = true;
                offLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        // The overlay follows the switch's initial state until loadAlarm sets the lamp's real
        // state.
        offLayout.setVisibility(onOffSwitch.isChecked() ? View.GONE : View.VISIBLE);

        amPmPicker = (CustomNumberPicker) findViewById(R.id.amPmPicker);
        String[] amPmArray = getResources().getStringArray(R.array.am_pm_picker_list);
        amPmPicker.setDisplayedValues(amPmArray);
        for (int i = 0; i < amPmArray.length; i++) {
            EditText editText = new EditText(this);
            editText.setText(amPmArray[i]);
            editText.setClickable(false);
            amPmPicker.addView(editText);
        }
        // Index 0 is the first entry of the AM/PM list and 1 the second; saveAlarm turns index 1
        // into +12 hours. It does not wrap.
        amPmPicker.setWrapSelectorWheel(false);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(amPmArray.length - 1);

        amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dataChanged = true;
            }
        });

        hourPicker = (CustomNumberPicker) findViewById(R.id.hourPicker);
        // Picker index i shows hour i + 1, so index 0 shows "1" and index 11 shows "12".
        String[] hourArray = new String[12];
        for (int i = 0; i < 12; i++) {
            hourArray[i] = String.valueOf(i + 1);
            EditText editText = new EditText(this);
            editText.setText(String.valueOf(i + 1));
            editText.setClickable(false);
            hourPicker.addView(editText);
        }
        hourPicker.setDisplayedValues(hourArray);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourArray.length - 1);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dataChanged = true;
            }
        });

        minutePicker = (CustomNumberPicker) findViewById(R.id.minutePicker);
        String[] minuteArray = new String[60];
        // The index equals the minute and is shown with two digits, e.g. 5 shows "05".
        for (int i = 0; i < 60; i++) {
            EditText editText = new EditText(this);
            minuteArray[i] = String.format("%02d", i);
            editText.setText(String.format("%02d", i));
            editText.setClickable(false);
            minutePicker.addView(editText);
        }
        minutePicker.setDisplayedValues(minuteArray);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteArray.length - 1);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dataChanged = true;
            }
        });

        // Read the current alarm state from the lamp, then show it
        AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
        // Any error code, including a failure, leads to loadAlarm, which then shows whatever alarm
        // values the lamp object holds.
        lamp.queryStatus(new ErrorListener() {
            @Override
            public void onError(int errorCode) {
                AppUtil.dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAlarm();
                    }
                });
            }
        });
        // Clears any flag set during setup; loadAlarm clears it again after the asynchronous load.
        dataChanged = false;
    }

    /**
     * Builds the repeat label: 0x7f means every day and 0 means none. Otherwise the day names are
     * listed Sunday first and joined with ", ", e.g. 0x22 lists Monday and Friday. A " >" is
     * appended in every case.
     */
    private void updateRepeatLabel() {
        String repeatString = "";
        if (repeatWeek == 0x7f) {
            repeatString = getString(R.string.selected_repeat_alram_all);
        } else if (repeatWeek == 0) {
            repeatString = getString(R.string.selected_repeat_alram_no);
        } else {
            if ((repeatWeek & 0x40) > 0)
                repeatString += getString(R.string.sun);
            if ((repeatWeek & 0x20) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.mon);
            if ((repeatWeek & 0x10) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.tue);
            if ((repeatWeek & 0x08) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.wed);
            if ((repeatWeek & 0x04) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.thu);
            if ((repeatWeek & 0x02) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.fri);
            if ((repeatWeek & 0x01) > 0)
                repeatString += (repeatString.length() > 0 ? ", " : "") + getString(R.string.sat);
        }
        repeatText.setText(repeatString + " >");
    }

    private void loadAlarm() {
        onOffSwitch.setChecked(lamp.isAlarmOn());
        // alarmTime 0x1705 gives hour 23 and minute 5.
        repeatWeek = lamp.getAlarmRepeat();
        originalRepeatWeek = repeatWeek;
        hour = (lamp.getAlarmTime() & 0xFF00) >> 8;
        minute = lamp.getAlarmTime() & 0x00ff;
        // Maps to the 12-hour pickers: hour 0 gives AM and index 11 ("12"); hour 13 gives PM and
        // index 0 ("1"); hour 23 gives PM and index 10 ("11").
        amPmPicker.setValue(hour < 12 ? 0 : 1);
        hourPicker.setValue((hour + 11) % 12);
        minutePicker.setValue(minute);
        updateRepeatLabel();
        // The lamp's state is no edit: setChecked above fired the switch listener.
        dataChanged = false;
    }

    /**
     * Reverses loadAlarm's picker mapping, stores time and mask on the lamp, then sends them with
     * the switch state.
     */
    private void saveAlarm() {
        dataChanged = false;

        // PM with index 10 gives 12 + 11 = 23. Index 11 ("12") gives 0 in AM and 12 in PM.
        hour = amPmPicker.getValue() * 12 + (hourPicker.getValue() + 1) % 12;
        minute = minutePicker.getValue();

        // Packs the hour into the high byte: hour 23 and minute 5 give 0x1705.
        lamp.setAlarmTime(hour << 8 | minute);
        lamp.setAlarmRepeat(repeatWeek);

        AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
        lamp.sendAlarm(onOffSwitch.isChecked(), lamp.getAlarmRepeat(), lamp.getAlarmTime(), new ErrorPopupNotifier(LightApplication.appContext));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4681:
                if (resultCode == RESULT_OK) {
                    // A missing extra reads as 0, meaning no days. The flag is set only when the
                    // mask differs from the loaded one; picking the original mask again does not
                    // clear an earlier true.
                    repeatWeek = data.getIntExtra("popup_repeat_week", 0);
                    updateRepeatLabel();
                    if (originalRepeatWeek != repeatWeek) {
                        dataChanged = true;
                    }
                }
                break;

            case 4688:
                // From the confirm popup: OK saves and stays on this screen; any other result
                // discards the edits by finishing.
                if (resultCode == RESULT_OK) {
                    saveAlarm();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (dataChanged) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popup_mode", 4);
            intent.putExtra("popup_body_text", getString(R.string.popup_text_changed_data_confirm));
            startActivityForResult(intent, 4688);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        // A 500 ms debounce. The Timer cancels itself inside its task so its thread ends, and
        // re-enabling runs on the UI thread.
        view.setEnabled(false);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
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
            case R.id.btnLeft:
                onBackPressed();
                break;

            // Cancel goes through onBackPressed like the left button, so unsaved edits prompt the
            // same confirmation.
            case R.id.btnCancel:
                onBackPressed();
                break;

            case R.id.layoutRepeat:
                Intent intent = new Intent(view.getContext(), PopupActivity.class);
                // Opens the repeat popup (mode 11) with the current mask; the chosen mask comes
                // back as 4681.
                intent.putExtra("popup_mode", 11);
                intent.putExtra("popup_repeat_week", repeatWeek);
                startActivityForResult(intent, 4681);
                break;
        }
    }

}
