/*
 * Walks the user through adding lamps in steps: connect, no lamp found, register, edit name and
 * success. setStep redraws the screen for each step, and showStepIndicator lights one of three
 * step images. In the first steps, the next button starts a timed BLE scan. Two observers add
 * lamps to the shared foundLamps list that lampAdapter shows, and a callback with success true
 * changes a lamp's tag from NEW to EDIT. A popup result with request code 4659 registers the
 * chosen lamp, saves it and moves to the name step. Result 4661 from the name popup ends in the
 * success step, which returns to MainActivity. currentStep is shared by setStep, onBackPressed and
 * onClick to decide where each action leads.
 */
package com.callarel.light;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.light.adapter.LampListAdapter;
import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.ConnectionCallback;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class AddLampActivity extends AppCompatActivity implements View.OnClickListener {

    public static boolean enabled = true;
    /**
     * Log tag, taken from the runtime simple class name.
     */
    private String tag = this.getClass().getSimpleName();

    private LinearLayout contentLayout;
    private LinearLayout successLayout;
    private ImageView stepImage1;
    private ImageView stepImage2;
    private ImageView stepImage3;

    private TextView subtitleText;
    private TextView textLine1;
    private TextView textLine2;
    private TextView textLine3;

    private TextView inputText;

    private Button nextButton;

    /**
     * Step values are ordered: onBackPressed treats any step up to STEP_NO_LAMP as the start of
     * the flow and leaves the activity there.
     */
    private final int STEP_CONNECT = 0;
    private final int STEP_NO_LAMP = 1;
    private final int STEP_REGISTER = 2;
    private final int STEP_EDIT = 3;
    private final int STEP_SUCCESS = 4;

    private int mode;
    /**
     * Stays -1 until onCreate calls setStep(STEP_CONNECT); onBackPressed treats -1 like the first
     * steps.
     */
    private int currentStep = -1;

    /**
     * Each entry pairs a found lamp with a tag: "NEW" when first seen and "EDIT" after a success
     * callback for it. The list view shows these entries through lampAdapter, so every change is
     * followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<Pair<LampDevice, String>> foundLamps;
    private LampDevice selectedLamp;
    private ListView lampListView;
    private LampListAdapter lampAdapter;

    private Handler delayHandler;
    /**
     * Observer for the first 2 s of a scan. It only adds lamps to the list without refreshing it;
     * the 2 s task in startScan sorts the list and shows it.
     */
    ConnectionCallback scanListener = new ConnectionCallback() {
        @Override
        public void onResult(boolean success, LampDevice ble) {
            // A false result is handled as a sighting: only lamps with RSSI above -90 and hash -1
            // are added.
            if (!success) {
                /* 새로운 램프를 가져온다. */
                if (ble.getRssi() > -90 && ble.getHash() == -1) {
                    boolean isOld = false;
                    // The duplicate check relies on LampDevice.equals, so repeated reports of one
                    // lamp add a single entry.
                    for (Pair<LampDevice, String> old : foundLamps) {
                        if (ble.equals(old.first)) {
                            isOld = true;
                            break;
                        }
                    }
                    if (!isOld) {
                        ble.setLabel(getResources().getString(R.string.lamp));
                        ble.setGroupId(0);
                        // The low 7 bits of the mask become the brightness, e.g. mask 0xC5 gives
                        // 0x45 = 69.
                        ble.setBrightness(ble.getMask() & 0x7f);
                        Pair<LampDevice, String> item = new Pair(ble, "NEW");
                        foundLamps.add(item);
                    }
                }
            } else {
                // Pair equality compares both members, so only an entry still tagged NEW matches;
                // an EDIT entry or an unlisted lamp gives -1 and nothing changes.
                int idx = foundLamps.indexOf(new Pair(ble, "NEW"));
                if (idx != -1) {
                    foundLamps.remove(idx);
                    // Re-inserting at the same index keeps the row order the user already sees.
                    foundLamps.add(idx, new Pair(ble, "EDIT"));
                    // Adapter and view updates are posted with runOnUiThread so they run on the UI
                    // thread whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lampAdapter.notifyDataSetChanged();
                            setStep(STEP_REGISTER);
                        }
                    });
                }
            }
        }
    };

    /**
     * Observer used from 2 s after the scan starts until it stops at 4 s. It differs from
     * scanListener in its RSSI threshold, Settings.hash3Rssi, and it refreshes the list at once,
     * because the sorted list is already on screen by then.
     */
    ConnectionCallback registerListener = new ConnectionCallback() {
        @Override
        public void onResult(boolean success, LampDevice ble) {
            if (!success) {
                /* 새로운 램프를 가져온다. */
                if (ble.getRssi() > Settings.hash3Rssi && ble.getHash() == -1) {
                    boolean isOld = false;
                    for (Pair<LampDevice, String> old : foundLamps) {
                        if (ble.equals(old.first)) {
                            isOld = true;
                            break;
                        }
                    }
                    if (!isOld) {
                        ble.setLabel(getResources().getString(R.string.lamp));
                        ble.setGroupId(0);
                        ble.setBrightness(ble.getMask() & 0x7f);
                        Pair<LampDevice, String> item = new Pair(ble, "NEW");
                        foundLamps.add(item);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lampAdapter.notifyDataSetChanged();
                                setStep(STEP_REGISTER);
                            }
                        });
                    }
                }
            } else {
                int idx = foundLamps.indexOf(new Pair(ble, "NEW"));
                if (idx != -1) {
                    foundLamps.remove(idx);
                    foundLamps.add(idx, new Pair(ble, "EDIT"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lampAdapter.notifyDataSetChanged();
                            setStep(STEP_REGISTER);
                        }
                    });
                }
            }
        }
    };

    private final int MSG_SEARCHING = 0;
    private final int MSG_CONNECTING = 1;
    private final int MSG_DISMISS = 2;
    /**
     * Shows or dismisses the progress dialog by message code, so callers on any thread can request
     * it; messages are handled on the thread that created this Handler, the main thread that
     * builds the activity.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCHING:
                    AppUtil.showProgressDialog(AddLampActivity.this, getString(R.string.searching), null);
                    break;
                case MSG_CONNECTING:
                    AppUtil.showProgressDialog(AddLampActivity.this, getString(R.string.connecting), getString(R.string.connecting_guide));
                    break;
                case MSG_DISMISS:
                    AppUtil.dismissDialog();
                    break;
            }
            return true;
        }
    });

    private final int ACTION_CONNECT = 0;
    private final int ACTION_RETRY = 1;
    private final int ACTION_DONE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lamp);
        ((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);
        ((GSTActionBar) findViewById(R.id.gstActionbar)).setBackgroundLayoutUnder(Color.argb(0xff, 240, 240, 240));

        delayHandler = new Handler();

        // MODE picks which action bar button is disabled. Any other value, including a missing
        // extra (-1), calls onBackPressed, which with currentStep -1 runs the default back
        // handling; the rest of onCreate still runs.
        mode = getIntent().getIntExtra("MODE", -1);
        if (mode == 0) {
            ((GSTActionBar) findViewById(R.id.gstActionbar)).setActionButtonEnabled(0, false);
        } else if (mode == 1) {
            ((GSTActionBar) findViewById(R.id.gstActionbar)).setActionButtonEnabled(2, false);
        } else {
            onBackPressed();
        }
        contentLayout = (LinearLayout) findViewById(R.id.layoutContents);
        successLayout = (LinearLayout) findViewById(R.id.layoutSuccess);
        stepImage1 = (ImageView) findViewById(R.id.imgStep1);
        stepImage2 = (ImageView) findViewById(R.id.imgStep2);
        stepImage3 = (ImageView) findViewById(R.id.imgStep3);
        subtitleText = (TextView) findViewById(R.id.txtSubTitle);
        textLine1 = (TextView) findViewById(R.id.txt01);
        textLine2 = (TextView) findViewById(R.id.txt02);
        textLine3 = (TextView) findViewById(R.id.txt03);
        inputText = (TextView) findViewById(R.id.txtInput);
        nextButton = (Button) findViewById(R.id.btnNext);

        foundLamps = new ArrayList<>();
        lampAdapter = new LampListAdapter(this, foundLamps);
        lampListView = (ListView) findViewById(R.id.listViewScanLamp);
        lampListView.setDivider(null);
        lampListView.setDividerHeight(0);
        lampListView.setAdapter(lampAdapter);

        setStep(STEP_CONNECT);
    }

    /**
     * Records the step first, since onBackPressed and onClick read currentStep, then sets texts
     * and visibilities for that step. STEP_EDIT needs selectedLamp to be set.
     */
    private void setStep(int step) {
        currentStep = step;
        switch (step) {
            case STEP_CONNECT:
                subtitleText.setText(R.string.connecting_lamp);
                textLine1.setText(R.string.activity_add_lamp_text1);
                textLine2.setText(R.string.activity_add_lamp_text2);
                textLine3.setVisibility(View.GONE);
                nextButton.setText(R.string.connect_lamp);
                nextButton.setVisibility(View.VISIBLE);
                lampListView.setVisibility(View.INVISIBLE);
                inputText.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                showStepIndicator(0);
                break;
            case STEP_NO_LAMP:
                subtitleText.setText(R.string.connecting_lamp);
                textLine1.setText(R.string.activity_add_lamp_text1_no_lamp);
                textLine2.setText(R.string.activity_add_lamp_text2_no_lamp);
                textLine3.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.connect_lamp);
                nextButton.setVisibility(View.VISIBLE);
                lampListView.setVisibility(View.INVISIBLE);
                inputText.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                showStepIndicator(0);
                break;
            case STEP_REGISTER:
                subtitleText.setText(R.string.registering_lamp);
                // The first line shows the number of found lamps, e.g. 3 entries put "3" into the
                // format string.
                textLine1.setText(String.format(getString(R.string.activity_add_lamp_text1_reg_lamp), String.valueOf(foundLamps.size())));
                textLine2.setText(R.string.activity_add_lamp_text2_reg_lamp);
                textLine3.setVisibility(View.GONE);
                nextButton.setVisibility(View.INVISIBLE);
                lampListView.setVisibility(View.VISIBLE);
                inputText.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                showStepIndicator(1);
                break;
            case STEP_EDIT:
                subtitleText.setText(R.string.editing_lamp_name);
                textLine1.setText(R.string.activity_add_lamp_text1_change_lamp_name);
                textLine2.setText(R.string.activity_add_lamp_text2_change_lamp_name);
                textLine3.setVisibility(View.GONE);
                nextButton.setText(R.string.do_later);
                nextButton.setVisibility(View.VISIBLE);
                lampListView.setVisibility(View.INVISIBLE);
                // selectedLamp is set by the 4659 result before this step is reached; a null lamp
                // here would throw.
                inputText.setText(selectedLamp.getLabel());
                inputText.setVisibility(View.VISIBLE);
                showStepIndicator(2);
                break;
            case STEP_SUCCESS:
                // Hides the step content and button and shows the success layout. After 1500 ms,
                // MainActivity starts with NEW_TASK and CLEAR_TASK, which clears the existing
                // task, this activity included.
                contentLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                showStepIndicator(2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(AddLampActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }, 1500);
                break;
        }
    }

    /**
     * Selects exactly one of the three indicators: index 0 for connect and no-lamp, 1 for
     * register, and 2 for edit and success. Other values change nothing.
     */
    private void showStepIndicator(int stepIndex) {
        switch (stepIndex) {
            case 0:
                stepImage1.setSelected(true);
                stepImage2.setSelected(false);
                stepImage3.setSelected(false);
                break;
            case 1:
                stepImage1.setSelected(false);
                stepImage2.setSelected(true);
                stepImage3.setSelected(false);
                break;
            case 2:
                stepImage1.setSelected(false);
                stepImage2.setSelected(false);
                stepImage3.setSelected(true);
                break;
        }
    }

    // Scans with scanListener for 2 s, then keeps listening with registerListener until the scan stops at 4 s.
    private void startScan() {
        // The 4 s task ends the scan and removes both observers. AppUtil.enabled is still true
        // only if the 2 s task found nothing, so the searching dialog is dismissed exactly once.
        // With an empty list, the no-lamp step is shown.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().setScanPending(false);
                BleManager.getInstance().removeObserver(scanListener);
                BleManager.getInstance().removeObserver(registerListener);
                if (AppUtil.enabled) {
                    AppUtil.enabled = false;
                    messageHandler.sendEmptyMessage(MSG_DISMISS);
                }
                if (foundLamps.size() == 0) {
                    setStep(STEP_NO_LAMP);
                }
            }
        }, 4000);
        // The 2 s task swaps observers. If lamps were found, it sorts them, shows the register
        // step and dismisses the dialog. registerListener is added in either case, so lamps seen
        // later still appear until 4 s.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().removeObserver(scanListener);
                if (foundLamps.size() > 0) {
                    Collections.sort(foundLamps, new Comparator<Pair<LampDevice, String>>() {
                        // Sorts descending by RSSI: a at -50 and b at -70 give -1, so the -50 lamp
                        // is listed first.
                        public int compareRssi(Pair<LampDevice, String> a, Pair<LampDevice, String> b) {

                            if (a.first.getRssi() > b.first.getRssi())
                                return -1;
                            else if (a.first.getRssi() < b.first.getRssi())
                                return 1;
                            else
                                return 0;
                        }

                        @Override
                        public int compare(Pair<LampDevice, String> objL, Pair<LampDevice, String> objR) {
                            return compareRssi(objL, objR);
                        }
                    });
                    lampAdapter.notifyDataSetChanged();
                    setStep(STEP_REGISTER);
                    AppUtil.enabled = false;
                    messageHandler.sendEmptyMessage(MSG_DISMISS);
                }
                BleManager.getInstance().addObserver(registerListener);
            }
        }, 2000);


        // The timed tasks are posted before scanning starts. Setting AppUtil.enabled to true marks
        // the searching dialog as open for those tasks.
        BleManager.getInstance().addObserver(scanListener);
        BleManager.getInstance().setScanPending(true);
        AppUtil.enabled = true;
        messageHandler.sendEmptyMessage(MSG_SEARCHING);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(tag, "onActivityResult : " + requestCode + "/" + resultCode);
        switch (requestCode) {
            // Expects the chosen lamp under "LAMP" inside the "popup_bundle" extra; on RESULT_OK,
            // data and that bundle are read directly.
            case 4659:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("popup_bundle");
                    final LampDevice lamp = bundle.getParcelable("LAMP");
                    lamp.setContext(getApplicationContext());

                    // Gives the lamp the next sub id after the highest in its group, e.g. a
                    // highest id of 3 gives 4.
                    int subId = LampManager.getInstance().getMaxDevId(lamp.getGroupId()) + 1;
                    lamp.setSubId(subId);
                    AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));

                    // The registration result arrives through onError. Code 0 means the lamp is
                    // saved, becomes selectedLamp and the name step is shown on the UI thread.
                    // Other codes get only the notifier's own handling.
                    lamp.setRegInfo(new ErrorPopupNotifier(this) {
                        @Override
                        public void onError(int errorCode) {
                            super.onError(errorCode);
                            switch (errorCode) {
                                case 0:
                                    LampManager.getInstance().saveLamp(lamp);
                                    selectedLamp = lamp;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setStep(STEP_EDIT);
                                        }
                                    });

                                    break;
                            }
                        }
                    });

                }
                break;
            // 4661 comes from the name popup opened by txtInput; RESULT_OK finishes the flow with
            // the success step.
            case 4661:
                if (resultCode == RESULT_OK) {
                    setStep(STEP_SUCCESS);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the steps. REGISTER gives 2 - 2 = 0, which is STEP_CONNECT. EDIT and SUCCESS
        // go to STEP_NO_LAMP. CONNECT, NO_LAMP and -1 leave the activity.
        if (currentStep <= STEP_NO_LAMP) {
            super.onBackPressed();
        } else {
            int stepIndex = STEP_NO_LAMP;
            if (currentStep == STEP_REGISTER)
                stepIndex = currentStep - STEP_REGISTER;
            setStep(stepIndex);
        }
    }

    @Override
    public void onClick(final View view) {
        // Disables the tapped view for 500 ms to drop repeated taps. The Timer runs off the UI
        // thread, so re-enabling goes through runOnUiThread.
        view.setEnabled(false);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.setEnabled(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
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
                // Returns to MainActivity and clears the task, like the success step does.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            case R.id.btnNext:
                // In the edit step the button skips naming and ends with success. In connect or
                // no-lamp it starts a scan. In the register step it is invisible.
                if (STEP_EDIT == currentStep) {
                    setStep(STEP_SUCCESS);
                } else {
                    startScan();
                }
                break;


            case R.id.txtInput:
                // Opens the name popup (mode 6, type "ADD") with selectedLamp; its result comes
                // back as 4661.
                Intent intent2 = new Intent(AddLampActivity.this, PopupActivity.class);
                intent2.putExtra("popup_mode", 6);
                Bundle bundle = new Bundle();
                bundle.putParcelable("LAMP", selectedLamp);
                intent2.putExtra("popup_bundle", bundle);
                intent2.putExtra("popup_type", "ADD");
                startActivityForResult(intent2, 4661);
                break;
        }
    }
}
