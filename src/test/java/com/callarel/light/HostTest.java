package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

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

    @After
    public void newProcess() {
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
