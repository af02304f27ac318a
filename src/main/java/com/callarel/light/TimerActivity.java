/*
 * Edits one lamp's timer setting, held as a count of minutes plus an on/off flag. onCreate
 * resolves the lamp from the "ADDRESS" extra, builds the switch and three pickers, then calls
 * queryStatus; its callback fills the controls through showLampValues. Every switch or picker
 * change sets dirty, and leaving while dirty opens PopupActivity under request code 4688. Its OK
 * result calls saveLampSettings to send the timer to the lamp, and any other result finishes the
 * activity. Leaving while clean just goes back.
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
import android.widget.Toast;

import com.callarel.light.components.CustomNumberPicker;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TimerActivity extends AppCompatActivity implements View.OnClickListener {

    private CustomNumberPicker amPmPicker;
    private CustomNumberPicker hourPicker;
    private CustomNumberPicker minutePicker;
    private Switch switchOnOff;
    private FrameLayout layoutOff;

    /**
     * hour and minute cache the picker values; saveLampSettings rebuilds the minute total from
     * them, e.g. hour 2 and minute 5 gives 2 * 60 + 5 = 125.
     */
    private int hour;
    private int minute;
    private String address;
    private LampDevice lamp;
    /**
     * True once the user changes the switch or a picker after the lamp values were shown; it
     * decides whether onBackPressed opens the popup or simply goes back.
     */
    private boolean dirty;

    /**
     * Splits the minute timeout into pickers, e.g. 90 gives hour 1 and minute 30. The switch
     * mirrors isTimerActive().
     */
    private void showLampValues() {
        switchOnOff.setChecked(lamp.isTimerActive());
        hour = lamp.getTimerTime() / 60;
        minute = lamp.getTimerTime() % 60;
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        // The lamp's state is no edit: setChecked above fired the switch listener.
        dirty = false;
    }

    /**
     * Clears dirty before sending, so a further back press after this save leaves without the
     * popup. The switch state goes out as the on/off flag together with the minute total just
     * stored on the lamp.
     */
    private void saveLampSettings() {
        dirty = false;
        hour = hourPicker.getValue();
        minute = minutePicker.getValue();
        lamp.setTimerTime(hour * 60 + minute);
        AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
        lamp.sendTimer(switchOnOff.isChecked(), lamp.getTimerTime(), new ErrorPopupNotifier(LightApplication.appContext));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4688 matches the request code used in onBackPressed; other request codes are ignored
        // here.
        switch(requestCode) {
            case 4688:
                if (resultCode == RESULT_OK) {
                    saveLampSettings();
                }
                else {
                    // Any result other than RESULT_OK, including a popup closed with the back key,
                    // discards the edits by finishing.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (dirty) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popup_mode", 4);
            intent.putExtra("popup_body_text", getString(R.string.popup_text_changed_data_confirm));
            startActivityForResult(intent, 4688);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        // Re-enable the view after 500 ms to ignore repeated taps
        view.setEnabled(false);
        final Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                TimerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.setEnabled(true);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        t.schedule(tt, 500);

        switch (view.getId()) {
            case R.id.btnLeft:
                // The action bar's left button and the cancel button both go through
                // onBackPressed, so both get the unsaved-changes check.
                onBackPressed();
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        ((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);
        address = getIntent().getStringExtra("ADDRESS");
        lamp = LampManager.getInstance().findLampById(address);
        // The return stops setup here, since the title and the status query below dereference
        // lamp.
        if (lamp == null) {
            Toast.makeText(this, "잘못된 접근 방식입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((GSTActionBar) findViewById(R.id.gstActionbar)).getTitleView().setText(getString(R.string.alarm) + "/" + lamp.getLabel());

        layoutOff = (FrameLayout) findViewById(R.id.layoutOff);
        switchOnOff = (Switch) findViewById(R.id.switchOnOff);
        // Besides marking the edit, the listener hides layoutOff while the switch is on and shows
        // it while off.
        switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                dirty = true;
                layoutOff.setVisibility(value ? View.GONE : View.VISIBLE);
            }
        });
        // The listener only fires on later changes, so the overlay is matched to the switch's
        // starting state here.
        layoutOff.setVisibility(switchOnOff.isChecked() ? View.GONE : View.VISIBLE);

        amPmPicker = (CustomNumberPicker) findViewById(R.id.amPmPicker);
        String[] amPmStrings = getResources().getStringArray(R.array.am_pm_picker_list);
        // Picker values 0 to length - 1 index into this resource array, so the shown text follows
        // the array's order.
        amPmPicker.setDisplayedValues(amPmStrings);
        for (int i = 0; i < amPmStrings.length; i++) {
            EditText text = new EditText(this);
            text.setText(amPmStrings[i]);
            text.setClickable(false);
            amPmPicker.addView(text);
        }
        amPmPicker.setWrapSelectorWheel(false);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(amPmStrings.length - 1);
        amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dirty = true;
            }
        });

        hourPicker = (CustomNumberPicker) findViewById(R.id.hourPicker);
        // 25 entries give hour values 0 through 24.
        int hourPickerMax = 25;
        String hourStrings[] = new String[hourPickerMax];
        for (int i = 0; i < hourPickerMax; i++) {
            hourStrings[i] = String.valueOf(i);
            EditText text = new EditText(this);
            text.setText(String.valueOf(i));
            text.setClickable(false);
            hourPicker.addView(text);
        }
        hourPicker.setDisplayedValues(hourStrings);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourStrings.length - 1);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reaching the top hour, 24, resets the minutes to 0, so choosing it yields 24 *
                // 60 = 1440 minutes unless the minute picker is moved again afterwards.
                if (picker.getValue() == picker.getMaxValue()) {
                    minutePicker.setValue(0);
                }
                dirty = true;
            }
        });

        minutePicker = (CustomNumberPicker) findViewById(R.id.minutePicker);
        int minutePickerMax = 60;
        String minuteStrings[] = new String[minutePickerMax];
        for (int i = 0; i < minutePickerMax; i++) {
            EditText text = new EditText(this);
            // Zero-padded labels, e.g. 5 shows as "05"; the picker value itself stays the plain
            // number.
            minuteStrings[i] = String.format("%02d", i);
            text.setText(String.format("%02d", i));
            text.setClickable(false);
            minutePicker.addView(text);
        }
        minutePicker.setDisplayedValues(minuteStrings);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteStrings.length - 1);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dirty = true;
            }
        });

        AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
        // The callback does not look at the code it receives, so the controls are filled from the
        // lamp's current fields even when the query reports an error.
        lamp.queryStatus(new ErrorListener() {
            @Override
            public void onError(int error) {
                AppUtil.dismissDialog();
                TimerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLampValues();
                    }
                });
            }
        });

        // Setup ends clean, so an untouched screen leaves without the popup even before the query
        // callback has arrived.
        dirty = false;
    }
}
