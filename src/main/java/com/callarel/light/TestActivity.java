/*
 * Lets a user read and overwrite two scene values on one registered lamp. onCreate fills a spinner
 * with the labels of LampManager's lamps. Picking one shows a progress dialog and calls
 * getDevInfo, whose callback, whatever code it carries, hides the dialog and copies getSceneId and
 * getSceneIndex into the two text fields on the UI thread. The send button parses those fields,
 * stores them on the selected lamp and calls setDevInfo. Both paths index the shared lamps list by
 * the spinner's current position, so the spinner entries must stay in the same order as that list.
 */
package com.callarel.light;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled in onCreate from LampManager and read by position in both the spinner callback and
     * the send handler; spinner row i shows the label of lamps.get(i).
     */
    ArrayList<LampDevice> lamps;
    /**
     * Writes "0" into either text field left blank, so the Integer.valueOf calls in onClick parse
     * 0 instead of throwing NumberFormatException on blank input.
     */
    private void fillEmptyFields() {
        if (((EditText) findViewById(R.id.txtTest1)).getText().length() == 0) {
            ((EditText) findViewById(R.id.txtTest1)).setText("0");
        }
        if (((EditText) findViewById(R.id.txtTest2)).getText().length() == 0) {
            ((EditText) findViewById(R.id.txtTest2)).setText("0");
        }
    }

    @Override
    public void onClick(final View v) {
        // Re-enable the view after 500 ms to ignore repeated taps
        v.setEnabled(false);
        final Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer from inside its own task ends the timer's
                // background thread after this single run.
                t.cancel();

                TestActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            v.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        t.schedule(tt, 500);
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnSend:
                // Must run before the two parses below; text that is not a plain integer, as
                // opposed to blank text, still makes Integer.valueOf throw.
                fillEmptyFields();

                int scene_id = Integer.valueOf(((EditText) findViewById(R.id.txtTest1)).getText().toString());
                int scene_idx = Integer.valueOf(((EditText) findViewById(R.id.txtTest2)).getText().toString());
                lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).setSceneId(scene_id);
                lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).setSceneIndex(scene_idx);
                AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
                // The scene values are set on the lamp object first, then setDevInfo is called on
                // that same object with a notifier that reports the outcome.
                lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).setDevInfo(new ErrorPopupNotifier(LightApplication.appContext));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);

        lamps = LampManager.getInstance().getLamps();
        if (lamps.size() == 0) {
            Toast.makeText(this, "등록된 조명이 없어 종료합니다.", Toast.LENGTH_SHORT).show();
            finish();
        }

        String[] lampsStr = new String[lamps.size()];
        for (int i = 0; i < lampsStr.length; i++) {
            lampsStr[i] = lamps.get(i).getLabel();
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, lampsStr);
        ((Spinner) findViewById(R.id.spinner1)).setAdapter(adapter);
        ((Spinner) findViewById(R.id.spinner1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppUtil.showProgressDialog(TestActivity.this, getString(R.string.connecting), getString(R.string.connecting_guide));
                // This listener is the only path that hides the dialog; its error code is not
                // checked, so the fields are refreshed from the lamp whatever code arrives.
                lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).getDevInfo(new ErrorListener() {
                    @Override
                    public void onError(int error) {
                        // Posted to the UI thread because the callback touches the dialog and the
                        // EditText views.
                        TestActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.dismissDialog();
                                ((EditText) findViewById(R.id.txtTest1)).setText(String.valueOf(lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).getSceneId()));
                                ((EditText) findViewById(R.id.txtTest2)).setText(String.valueOf(lamps.get(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()).getSceneIndex()));
                            }
                        });
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
