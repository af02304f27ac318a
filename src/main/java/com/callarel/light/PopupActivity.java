/*
 * Shows one of several dialog layouts, chosen by the integer popup_mode extra, and reports the
 * user's choice back through setResult. onCreate reads every extra, builds the layout and text for
 * the mode, then wires the shared OK and cancel buttons and adjusts them per mode. onClick and
 * finishWithResult turn an OK tap into a result that carries the launching intent plus any bundle
 * or weekday mask. Timed popups close themselves through scheduleAutoClose, which needs handler to
 * have been created in onCreate. When popup_scan is set, the activity keeps Bluetooth scanning
 * requested while it is in front.
 */
package com.callarel.light;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.Timer;
import java.util.TimerTask;

public class PopupActivity extends AppCompatActivity implements View.OnClickListener {
    private String tag = getClass().getSimpleName();
    public static boolean active = true;

    /**
     * Set from popup_mode. 1 is the Bluetooth prompt; 2 to 5, 9 and 10 are messages; 6 is lamp
     * name entry; 7 is a marked message with now/later buttons; 8 is a guide with a checkbox; 11
     * is a weekday picker.
     */
    private int mode = 0;
    private Activity activity;
    private Button okButton;
    private Button cancelButton;
    private String bodyText;
    private String bodyMark;
    /**
     * Milliseconds from popup_timeout; 0 or less means no automatic close. Used only by the
     * message modes.
     */
    private int timeoutMs;
    private RelativeLayout backgroundLayout;
    private ImageView loadingImage;
    private Animation rotateAnimation;
    /**
     * Created on the UI thread in onCreate, only for mode 1 and for timed message popups;
     * scheduleAutoClose posts to it.
     */
    private Handler handler;
    private Timer timer;
    private Bundle bundle;
    private int groupId = -1;
    private boolean scanEnabled;
    private EditText lampNameField;
    /**
     * Seven day bits, from Sunday 0x40 down to Saturday 0x01. Read from popup_repeat_week and
     * rebuilt on OK in mode 11.
     */
    private int repeatWeekMask;

    private LinearLayout daySunday;
    private LinearLayout dayMonday;
    private LinearLayout dayTuesday;
    private LinearLayout dayWednesday;
    private LinearLayout dayThursday;
    private LinearLayout dayFriday;
    private LinearLayout daySaturday;

    private String popupType;

    /**
     * Replaces any pending close with a new one-shot timer. The TimerTask runs on the timer's
     * thread, so the close is posted to handler. The close dismisses the progress dialog and
     * finishes with RESULT_OK and the launching intent.
     */
    private void scheduleAutoClose(int delayMs) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.dismissDialog();

                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }, delayMs);
    }

    /**
     * Mode 1 returns at once if Bluetooth is on. Otherwise it shows a progress dialog, asks
     * AppUtil to enable Bluetooth, and closes with RESULT_OK after 2000 ms whatever the outcome.
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        if (mode == 1) {
            if (AppUtil.isBluetoothEnabled(activity)) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                AppUtil.showProgressDialog(this, null, null);
                AppUtil.enableBluetooth(this);
                scheduleAutoClose(2000);
            }
        } else {
            // The result reuses the launching intent, so every extra the caller passed comes back
            // along with the mask and the bundle.
            if(mode == 11) {
                intent.putExtra("popup_repeat_week", repeatWeekMask);
            }

            if (bundle != null) {
                intent.putExtra("popup_bundle", bundle);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getCurrentFocus();
        // The token for hideSoftInputFromWindow is taken from the focused view, so without one the
        // call is skipped.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 0x1236 with RESULT_OK, the returned data must hold popup_bundle with a LAMP
        // parcelable. The lamp is sent its init, and this popup closes with RESULT_OK on whatever
        // code the notifier reports.
        switch (requestCode) {
            case 0x1236:
                if (resultCode == RESULT_OK) {
                    AppUtil.showProgressDialog(activity, getString(R.string.connecting), getString(R.string.connecting_guide));
                    LampDevice device = data.getBundleExtra("popup_bundle").getParcelable("LAMP");
                    device.sendInit(new ErrorPopupNotifier(activity) {
                        @Override
                        public void onError(int code) {
                            super.onError(code);
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        // A 500 ms tap guard: a self-cancelling timer re-enables the view on the UI thread.
        view.setEnabled(false);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                PopupActivity.this.activity.runOnUiThread(new Runnable() {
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

        int id = view.getId();
        switch (id) {
            case R.id.popup_ok:
            {
                // In mode 6, an empty name keeps the popup open. A non-empty name becomes the
                // bundled lamp's label and is saved through LampManager before closing.
                if(mode == 6) {
                    if (!lampNameField.getText().toString().isEmpty()) {
                        if (bundle != null) {
                            LampDevice lamp = bundle.getParcelable("LAMP");
                            lamp.setLabel(lampNameField.getText().toString());
                            LampManager.getInstance().saveLamp(lamp);
                        }
                    } else {
                        return;
                    }
                } else if(mode == 11) {
                    // The mask starts from zero, so days that were deselected drop out. Example:
                    // selecting Monday and Friday gives 0x20 | 0x02 = 0x22 (34).
                    repeatWeekMask = 0;
                    if(daySunday.isSelected()) {
                        repeatWeekMask |= 0x40;
                    }
                    if(dayMonday.isSelected()) {
                        repeatWeekMask |= 0x20;
                    }
                    if(dayTuesday.isSelected()) {
                        repeatWeekMask |= 0x10;
                    }
                    if(dayWednesday.isSelected()) {
                        repeatWeekMask |= 8;
                    }
                    if(dayThursday.isSelected()) {
                        repeatWeekMask |= 4;
                    }
                    if(dayFriday.isSelected()) {
                        repeatWeekMask |= 2;
                    }
                    if(daySaturday.isSelected()) {
                        repeatWeekMask |= 1;
                    }
                }

                finishWithResult();
                break;
            }
            case R.id.popup_cancel: {
                // Cancel returns no data, so the caller gets neither the bundle nor the mask.
                setResult(RESULT_CANCELED, null);
                finish();
                break;
            }
            case R.id.layoutSunday:
            case R.id.layoutMonday:
            case R.id.layoutTuesday:
            case R.id.layoutWednesday:
            case R.id.layoutThursday:
            case R.id.layoutFriday:
            case R.id.layoutSaturday:
                // Day cells only toggle their selected state; the mask is computed from these
                // states when OK is pressed.
                view.setSelected(!view.isSelected());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = 0;
        activity = this;

        Intent intent = getIntent();
        mode = intent.getIntExtra("popup_mode", 0);
        bundle = intent.getBundleExtra("popup_bundle");
        groupId = intent.getIntExtra("GROUP_ID", -1);
        scanEnabled = intent.getBooleanExtra("popup_scan", false);
        timeoutMs = intent.getIntExtra("popup_timeout", 0);
        popupType = intent.getStringExtra("popup_type");
        // Used in mode 11 to preselect the weekday cells.
        repeatWeekMask = getIntent().getIntExtra("popup_repeat_week", 0);

        // Mode 1 shows the loading image and the Bluetooth prompt in red, and creates the handler
        // that the delayed close in finishWithResult needs.
        if (mode == 1) {
            setContentView(R.layout.activity_popup_normal);

            loadingImage = (ImageView)findViewById(R.id.popup_loading_img);
            loadingImage.setVisibility(View.VISIBLE);

            TextView textView = (TextView)findViewById(R.id.popup_body_text);
            String string = null;
            if (mode == 1) {
                handler = new Handler();
                rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_img);

                string = getString(R.string.bt_on_for_use_str);
            }
            textView.setText(string);
            textView.setTextColor(getResources().getColor(R.color.text_color_red));
        } else {
            if (mode == 7) {
                setContentView(R.layout.activity_popup_normal);

                bodyText = intent.getStringExtra("popup_body_text");

                loadingImage = (ImageView) findViewById(R.id.popup_loading_img);
                loadingImage.setVisibility(View.GONE);

                TextView textView = (TextView) findViewById(R.id.popup_body_text);

                bodyMark = intent.getStringExtra("popup_body_mark");

                // Colours the first occurrence of bodyMark inside bodyText red. Both extras must
                // be present and the mark must occur in the text, since the span starts at
                // indexOf(bodyMark). Example: text "Turn on the lamp" with mark "lamp" colours
                // characters 12 to 16.
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(bodyText);
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_red)), bodyText.indexOf(bodyMark), bodyText.indexOf(bodyMark) + bodyMark.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(spannable);
            } else if(mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 9 || mode == 10) {
                setContentView(R.layout.activity_popup_normal);

                bodyText = intent.getStringExtra("popup_body_text");

                loadingImage = (ImageView) findViewById(R.id.popup_loading_img);
                loadingImage.setVisibility(View.GONE);

                backgroundLayout = (RelativeLayout) findViewById(R.id.layoutBackground);

                TextView textView = (TextView) findViewById(R.id.popup_body_text);

                // Only modes 3 and 5 mark part of the text; the other modes in this group show
                // bodyText as is.
                if (mode == 3 || mode == 5) {
                    bodyMark = intent.getStringExtra("popup_body_mark");

                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(bodyText);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_red)), bodyText.indexOf(bodyMark), bodyText.indexOf(bodyMark) + bodyMark.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(spannable);
                } else {
                    textView.setText(bodyText);
                }

                // Modes 9 and 10 have no button row and a collapsed minimum height, so they rely
                // on popup_timeout to close themselves. Mode 10 also switches to white text on the
                // pressed-lamp background.
                if (mode == 9 || mode == 10) {
                    View buttonLayout = findViewById(R.id.popup_btn_layout);
                    buttonLayout.setVisibility(View.GONE);
                    findViewById(R.id.popup_body_layout).setMinimumHeight(0);
                    if(mode == 10) {
                        textView.setTextColor(Color.WHITE);
                        backgroundLayout.setBackgroundResource(R.drawable.btn_lamp_press);
                    }
                }
                // Timed popups finish with RESULT_OK after timeoutMs.
                if(timeoutMs > 0) {
                    handler = new Handler();
                    scheduleAutoClose(timeoutMs);
                }
            } else if (mode == 6) {
                setContentView(R.layout.activity_popup_input_lamp_name);

                // Setup touch listener to hide keyboard when background is touched
                setupUI((LinearLayout) findViewById(R.id.layoutMain));

                lampNameField = (EditText)findViewById(R.id.txtLampName);
                // Consuming Enter stops the key from reaching the name field.
                lampNameField.setOnKeyListener(new View.OnKeyListener() {

                    public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                            return true;
                        }
                        return false;
                    }
                });
                // The field starts with the lamp's label. It falls back to the generic lamp string
                // when the bundle holds no lamp or the label is null or empty. Without a bundle,
                // the field keeps the layout's text.
                if (bundle != null) {
                    LampDevice lamp = bundle.getParcelable("LAMP");
                    String lampName = "";
                    if(lamp == null) {
                        lampName = getString(R.string.lamp);
                    } else if(lamp.getLabel() == null || lamp.getLabel().length() <= 0 || lamp.getLabel().isEmpty()) {
                        lampName = getString(R.string.lamp);
                    } else {
                        lampName = lamp.getLabel();
                    }

                    lampNameField.setText(lampName);
                }
            } else if (mode == 8) {
                setContentView(R.layout.activity_popup_guade_no_connect);
                CheckBox chkDontShow = (CheckBox)findViewById(R.id.chkDontShow);
                chkDontShow.setChecked(SettingsStore.getBoolean("dont_show_guide_no_connect", false));
                // Any change to the checkbox stores the new setting and closes the guide at once.
                // Since setResult isn't called here, the caller sees Android's default
                // RESULT_CANCELED.
                chkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked == true) {
                            SettingsStore.putBoolean("dont_show_guide_no_connect", true);
                        } else {
                            SettingsStore.putBoolean("dont_show_guide_no_connect", false);
                        }
                        finish();
                    }
                });
            } else if(mode == 11) {
                setContentView(R.layout.activity_popup_repeat_weeks);

                daySunday = (LinearLayout)findViewById(R.id.layoutSunday);
                dayMonday = (LinearLayout)findViewById(R.id.layoutMonday);
                dayTuesday = (LinearLayout)findViewById(R.id.layoutTuesday);
                dayWednesday = (LinearLayout)findViewById(R.id.layoutWednesday);
                dayThursday = (LinearLayout)findViewById(R.id.layoutThursday);
                dayFriday = (LinearLayout)findViewById(R.id.layoutFriday);
                daySaturday = (LinearLayout)findViewById(R.id.layoutSaturday);

                // Each day is preselected from its bit; a mask of 0x22 would preselect Monday and
                // Friday.
                daySunday.setSelected((repeatWeekMask & 0x40) > 0);
                dayMonday.setSelected((repeatWeekMask & 0x20) > 0);
                dayTuesday.setSelected((repeatWeekMask & 0x10) > 0);
                dayWednesday.setSelected((repeatWeekMask & 0x08) > 0);
                dayThursday.setSelected((repeatWeekMask & 0x04) > 0);
                dayFriday.setSelected((repeatWeekMask & 0x02) > 0);
                daySaturday.setSelected((repeatWeekMask & 0x01) > 0);
            }
        }

        // Every layout above must contain popup_ok and popup_cancel, since both are looked up and
        // wired for every mode.
        okButton = (Button)findViewById(R.id.popup_ok);
        cancelButton = (Button)findViewById(R.id.popup_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Caller-supplied labels are applied first, so the mode-specific labels below for modes 7
        // and 1 override them.
        if (getIntent().getStringExtra("popup_ok_button_text") != null) {
            okButton.setText(getIntent().getStringExtra("popup_ok_button_text"));
        }

        if (getIntent().getStringExtra("popup_cancel_button_text") != null) {
            cancelButton.setText(getIntent().getStringExtra("popup_cancel_button_text"));
        }

        // Modes 1, 2 and 3 keep only OK, mode 8 keeps only cancel, and modes 9 and 10 hide both.
        if (mode == 2 || mode == 3) {
            cancelButton.setVisibility(View.GONE);
        } else if (mode == 7) {
            okButton.setText(getString(R.string.reg_now));
            cancelButton.setText(getString(R.string.later));
        } else if (mode == 1) {
            cancelButton.setVisibility(View.GONE);
            okButton.setText(getString(R.string.bt_on_for_use_confirm_str));
        } else if(mode == 8) {
            okButton.setVisibility(View.GONE);
        } else if(mode == 9 || mode == 10) {
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops a pending auto close from finishing an activity that is already
        // destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Withdraws the scan request only when this popup was asked to keep scanning.
        if (scanEnabled) {
            BleManager.getInstance().setScanPending(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Android pauses the caller before resuming this popup, and pauses this popup before
        // resuming the caller. With popup_scan set, this request is therefore the one in force
        // while the popup is shown.
        if (scanEnabled) {
            BleManager.getInstance().setScanPending(true);
        }
    }

    /**
     * Walks the view tree recursively and gives every view except EditText a touch listener that
     * hides the keyboard. Returning false leaves the touch to the view's own handling, so buttons
     * and fields still respond.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
