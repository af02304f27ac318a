package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.light.standin.AndroidHost;
import com.callarel.light.standin.StandInLamp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Timer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does, through the host stand-in, against stand-in lamps. The app keeps
 * its singletons in static fields, which outlive one test's Application: they are cleared after
 * each test so that the next one starts like a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected final AndroidHost host = new AndroidHost(null);

    protected static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected StandInLamp lampNear(String address) {
        StandInLamp lamp = new StandInLamp(address);
        host.lampsNear.add(lamp);
        return lamp;
    }

    protected <T extends View> T view(int id) {
        T view = host.top().findViewById(id);
        assertTrue("no view " + id + " on " + AndroidHost.describe(host.top()), view != null);
        return view;
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    protected String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** Taps the row's view that carries the click listener, as a finger on that row would. */
    protected void clickRow(int listId, int row, int rowViewId) {
        ListView list = view(listId);
        assertTrue(host.waitFor(() -> list.getChildCount() > row, 2000));
        assertTrue(list.getChildAt(row).findViewById(rowViewId).performClick());
    }

    /** The texts a view and its visible children show. */
    protected static String describe(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append('[').append(((TextView) view).getText()).append(']');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    protected boolean waitForPopup(int bodyText, long timeoutMs) {
        return host.waitFor(() -> host.top() instanceof PopupActivity
                && text(R.id.popup_body_text).equals(host.top().getString(bodyText)), timeoutMs);
    }

    @After
    public void newProcess() {
        host.finishAll();
        String p = "com.callarel.light.";
        ReflectionHelpers.setStaticField(LightApplication.class, "appContext", null);
        for (String type : new String[] {"storage.SettingsStore.prefs", "storage.DatabaseHelper.instance",
                "storage.LampAlarmDao.instance", "ble.BleManager.instance", "lamp.LampManager.instance",
                "ble2.ConnectionManager.instance", "storage.AppUtil.progressDialog"}) {
            int dot = type.lastIndexOf('.');
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + type.substring(0, dot)),
                    type.substring(dot + 1), null);
        }
        Timer timer = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + "ble2.ConnectionManager"), "timer");
        if (timer != null) {
            timer.cancel();
        }
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + "ble2.ConnectionManager"), "running", false);
        for (String queues : new String[] {"commandQueues", "resultQueues"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + "ble.GattQueueManager"), queues)).clear();
        }
    }
}
