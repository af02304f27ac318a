/*
 * Collects a four-digit password and registers the nearest lamp found by a Bluetooth scan.
 * onCreate either forwards to MainActivity or AddLampActivity based on stored settings, or builds
 * the password field. onResume registers scanListener and requests scanning, so lampsByKey fills
 * with lamps reported while the screen is visible; onPause undoes both. Submitting, by the OK
 * button or the keyboard's done action, stores the password, picks the best recently seen lamp and
 * queries it; on success it saves the lamp and moves to MainActivity. Errors are shown by
 * launching PopupActivity with a mode and text, part of which is marked.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.ConnectionCallback;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private String tag = getClass().getSimpleName();
    public static boolean active = true;

    private EditText passwordField;
    /**
     * Keyed by lamp address, so a lamp reported again replaces its earlier entry. Created only on
     * the onCreate path that builds the password form.
     */
    private HashMap<String, LampDevice> lampsByKey;

    /**
     * Needs the onCreate branch that creates passwordField and lampsByKey. Anything other than
     * exactly four characters only shows an error popup (mode 3, with part of the text marked
     * red).
     */
    private void submitPassword() {
        if(passwordField.length() != 4) {
            Intent popupIntent = new Intent(this, PopupActivity.class);
            popupIntent.putExtra("popup_mode", 3);
            popupIntent.putExtra("popup_body_text", getString(R.string.register_passward_activity_text2));
            popupIntent.putExtra("popup_body_mark", getString(R.string.register_passward_activity_text2_mark));
            startActivity(popupIntent);
        } else {
            // Both values are stored before any lamp is chosen, so they persist even when a popup
            // below stops the registration.
            SettingsStore.putString("user_password_temp", passwordField.getText().toString());
            SettingsStore.putLong("user_only_hash", AppUtil.hashPrefix(passwordField.getText().toString().getBytes()));

            // Only lamps updated within the 5000 ms before the scan's end time count. Among them,
            // a lamp whose hash is not -1 beats any lamp with hash -1, and among those the higher
            // RSSI wins. Example: visiting A (hash -1, RSSI -60), B (hash 7, -80) and C (hash 9,
            // -70) picks A first, B replaces it because A's hash is -1, and C replaces B since -70
            // > -80. If every candidate has hash -1, the first one the HashMap visits stays
            // chosen.
            long scanEndTime = BleManager.getInstance().getScanEndTime();
            LampDevice closestLamp = null;
            int maxRssi = -105;
            for(String address: lampsByKey.keySet()) {
                LampDevice searchLamp = lampsByKey.get(address);
                if(searchLamp.getLastUpdateTime() + 5000L > scanEndTime) {
                    if(closestLamp == null
                            || (closestLamp.getHash() == -1 && searchLamp.getHash() != -1)
                            || (searchLamp.getHash() != -1 && maxRssi < searchLamp.getRssi()))
                    {
                        closestLamp = searchLamp;
                        maxRssi = searchLamp.getRssi();
                    }
                }
            }

            // No recent lamp at all: show an error popup and stop.
            if(closestLamp == null) {
                Intent popupIntent = new Intent(this, PopupActivity.class);
                popupIntent.putExtra("popup_mode", 3);
                popupIntent.putExtra("popup_body_text", getString(R.string.passward_activity_popup_text_error_need_connection));
                popupIntent.putExtra("popup_body_mark", getString(R.string.passward_activity_popup_text_error_need_connection_mark));
                startActivity(popupIntent);

                return;
            } else if(closestLamp.getHash() == -1) {
                Intent popupIntent = new Intent(this, PopupActivity.class);
                popupIntent.putExtra("popup_mode", 7);
                popupIntent.putExtra("popup_body_text", getString(R.string.passward_activity_popup_text_error_now_register_lamp));
                popupIntent.putExtra("popup_body_mark", getString(R.string.passward_activity_popup_text_error_now_register_lamp_mark));
                startActivity(popupIntent);

                return;
            }

            AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));

            final LampDevice target = closestLamp;
            // target is the final copy the anonymous callbacks need. The base notifier handles
            // every code first. Only code 0 leads here to saving the lamp, notifying LampManager's
            // listener and replacing this screen with MainActivity, all on the UI thread.
            closestLamp.queryRegAndSysInfo(new ErrorPopupNotifier(this) {
                @Override
                public void onError(int code) {
                    super.onError(code);
                    switch (code) {
                        case 0:
                            PasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LampManager.getInstance().saveLamp(target);
                                    LampManager.getInstance().notifyListener();
                                    Toast.makeText(PasswordActivity.this, "등록 되었습니다. : " + target.getAddress(), Toast.LENGTH_SHORT).show();
                                    final Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    /**
     * Adds a lamp to lampsByKey only when the callback reports success as false; results with true
     * are ignored.
     */
    ConnectionCallback scanListener = new ConnectionCallback() {
        @Override
        public void onResult(boolean success, LampDevice lamp) {
            if(success == false) {
                lampsByKey.put(lamp.getAddress(), lamp);
            }
        }
    };

    @Override
    public void onClick(final View view) {
        // Disables the tapped view for 500 ms so quick repeated taps can't start the same action
        // twice. The one-shot Timer cancels itself and re-enables the view on the UI thread, since
        // views may only be touched there.
        view.setEnabled(false);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                PasswordActivity.this.runOnUiThread(new Runnable() {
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

        // txtRegPass opens RegPasswordActivity; txtFindPass opens DeleteLampActivity in its add
        // mode.
        switch (view.getId()) {
            case R.id.btnOK:
                submitPassword();
                break;
            case R.id.txtRegPass:
                Intent passIntent = new Intent(view.getContext(), RegPasswordActivity.class);
                startActivity(passIntent);
                break;
            case R.id.txtFindPass:
                Intent intent = new Intent(view.getContext(), DeleteLampActivity.class);
                intent.putExtra(DeleteLampActivity.EXTRA_MODE, DeleteLampActivity.MODE_ADD);
                startActivity(intent);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        AppUtil.attachHideKeyboard(this, findViewById(R.id.layoutMain));

        // Stored settings choose the route. An initialized registration goes straight to
        // MainActivity. A stored four-character password goes to AddLampActivity with mode 0 and
        // group -1. Only otherwise is the password form built.
        if (SettingsStore.getBoolean("reg_info_initialized", false)){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        } else if (SettingsStore.getString("user_password", "").length() == 4) {
            Intent intent = new Intent(PasswordActivity.this, AddLampActivity.class);
            intent.putExtra("MODE", 0);
            intent.putExtra("GROUP_ID", -1);
            startActivity(intent);
            this.finish();
        } else {
            lampsByKey = new HashMap<String, LampDevice>();

            passwordField = (EditText)findViewById(R.id.editPass);
            passwordField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                    // Consuming Enter keeps the key from reaching the field; submission goes
                    // through the done action below instead.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        return true;
                    }
                    return false;
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Done hides the keyboard and clears focus before submitting.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        AppUtil.hideKeyboard(PasswordActivity.this);
                        passwordField.clearFocus();
                        submitPassword();
                        return true;
                    }

                    return false;
                }
            });

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 17 sp while empty, 21 sp once anything is typed.
                    if (s.length() == 0) {
                        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    } else {
                        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Prefills any stored password; on this branch it can't be four characters long.
            passwordField.setText(SettingsStore.getString("user_password", ""));

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popups launched from this screen don't pass popup_scan, so scanning stays off while
        // one of them covers this screen.
        BleManager.getInstance().setScanPending(false);
        BleManager.getInstance().removeObserver(scanListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        BleManager.getInstance().addObserver(scanListener);
        BleManager.getInstance().setScanPending(true);
    }
}
