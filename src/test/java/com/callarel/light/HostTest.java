package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callarel.light.components.SeekArc;
import com.callarel.light.standin.AndroidHost;
import com.callarel.light.standin.StandInLamp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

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

    /** The phone has Bluetooth, off until a test turns it on. */
    @Before
    public void phoneWithBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    }

    protected static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Static and never reset, so addresses stay unique across all tests of a run: the 258th lamp
     * gets C0:FF:EE:00:01:02 from 258 >> 8 = 1 and 258 & 0xff = 2.
     */
    private static int lampsMade;

    /**
     * A stand-in lamp near the phone, advertising. Each test's lamps get addresses of their own, so
     * that the app's timers left from an earlier test cannot reach them.
     */
    protected StandInLamp lampNear() {
        lampsMade++;
        StandInLamp lamp = new StandInLamp(String.format("C0:FF:EE:00:%02X:%02X", lampsMade >> 8, lampsMade & 0xff));
        host.lampsNear.add(lamp);
        return lamp;
    }

    /**
     * Registers the lamps under password "1234" in their own state, as this phone would have, logs
     * in on the Password screen and waits until Main shows a page for each of them: the closest is
     * stored by the login, the others by the app's scanning.
     */
    protected void onMainWith(StandInLamp... lamps) {
        for (int i = 0; i < lamps.length; i++) {
            // Group 0, sub i and signals -50, -51 and so on, so the first lamp is the strongest.
            lamps[i].register(0, i, "1234", 0x41424344);
            lamps[i].rssi = -50 - i;
        }
        bluetoothOn();
        host.launch();
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
        seenByThisScreen(lamps);
        type(R.id.editPass, "1234");
        click(R.id.btnOK);
        // The wait asks for one page per lamp but no more than two, so with three lamps it is met
        // at two pages.
        assertTrue(host.waitFor(() -> host.top() instanceof MainActivity
                && this.<ViewGroup>view(R.id.viewPager).getChildCount() == Math.min(lamps.length, 2), 15000));
        waitForScanIdle();
    }

    /** Waits until a few advertisements of each lamp have reached the scan of the screen on top. */
    protected void seenByThisScreen(StandInLamp... lamps) {
        for (StandInLamp lamp : lamps) {
            // Counts from the current sighting total, so sightings by earlier screens don't count;
            // each lamp gets up to 10 s.
            int before = lamp.timesSeen;
            assertTrue(host.waitFor(() -> lamp.timesSeen >= before + 3, 10000));
        }
    }

    /**
     * Waits until the app's next scan window has come and gone, so that no advertisement races the
     * user's changes.
     */
    protected void waitForScanIdle() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // First waits for a scan callback to be registered, then for none, so a window that is
        // already open also has to close.
        assertTrue(host.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty(), 10000));
        assertTrue(host.waitFor(() -> shadowOf(scanner).getScanCallbacks().isEmpty(), 10000));
    }

    protected <T extends View> T view(int id) {
        T view = host.top().findViewById(id);
        assertTrue("no view " + id + " on " + AndroidHost.describe(host.top()), view != null);
        return view;
    }

    protected void click(int id) {
        // performClick returns false when no click listener is set, which fails the test; the idle
        // then runs what the click posted to the main looper.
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
        // The list may fill later, so it waits up to 2 s for the row to exist.
        assertTrue(host.waitFor(() -> list.getChildCount() > row, 2000));
        assertTrue(list.getChildAt(row).findViewById(rowViewId).performClick());
    }

    /** The texts a view and its visible children show. */
    protected static String describe(View view) {
        StringBuilder texts = new StringBuilder();
        // Depth first; an invisible view hides its whole subtree, and each TextView adds its text
        // in brackets, such as [Desk].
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

    /** Taps row {@code row} of a list whose rows open something through its item click listener. */
    protected void clickItem(int listId, int row) {
        ListView list = view(listId);
        // Passes a fresh row view from the adapter rather than the one on screen and uses the row
        // index as the id; the assert needs an item click listener to be set.
        assertTrue(list.performItemClick(list.getAdapter().getView(row, null, list), row, row));
    }

    protected void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a seek arc to a progress: it lies progress/19 of the way along the 270 degree arc. */
    protected void touchArc(SeekArc arc, int progress, int action) {
        // The inverse of SeekArc's touch mapping: the point lies a third of the width and height
        // from the centre, and progress 19 gives 135 + 270 = 405, that is 45 degrees, the lower
        // right end.
        double angle = Math.toRadians(135 + 270.0 * progress / 19);
        touch(arc, action, arc.getWidth() / 2f + (float) Math.cos(angle) * arc.getWidth() / 3,
                arc.getHeight() / 2f + (float) Math.sin(angle) * arc.getHeight() / 3);
    }

    /** Drags a seek bar from its middle to the given progress. */
    protected void dragBar(SeekBar bar, int progress) {
        float y = bar.getHeight() / 2f;
        // Maps progress to x within the padded track; with max 100 and progress 50 that is the
        // track's middle.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * True once a popup is on top whose body text equals the given string resource.
     */
    protected boolean waitForPopup(int bodyText, long timeoutMs) {
        return host.waitFor(() -> host.top() instanceof PopupActivity
                && text(R.id.popup_body_text).equals(host.top().getString(bodyText)), timeoutMs);
    }

    @After
    public void newProcess() {
        host.finishAll();
        // The app's timers die with its process: cancel every one left, as Timer.cancel() does.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name, as the timer thread class is not public.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = ReflectionHelpers.getField(thread, "queue");
                synchronized (queue) {
                    // Under the queue's lock, new tasks are barred and the queue emptied, then
                    // notify wakes the thread so that it sees the flag and ends.
                    ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            }
        }
        String p = "com.callarel.light.";
        ReflectionHelpers.setStaticField(LightApplication.class, "appContext", null);
        // Each entry is a class path relative to the app package followed by a static field name,
        // split at the last dot.
        for (String type : new String[] {"storage.SettingsStore.prefs", "storage.DatabaseHelper.instance",
                "storage.LampAlarmDao.instance", "ble.BleManager.instance", "lamp.LampManager.instance",
                "ble2.ConnectionManager.instance", "storage.AppUtil.progressDialog"}) {
            int dot = type.lastIndexOf('.');
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + type.substring(0, dot)),
                    type.substring(dot + 1), null);
        }
        // The running flag and the GATT queue maps are not covered by the nulling above, so they
        // are reset and emptied separately.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + "ble2.ConnectionManager"), "running", false);
        for (String queues : new String[] {"commandQueues", "resultQueues"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), p + "ble.GattQueueManager"), queues)).clear();
        }
    }
}
