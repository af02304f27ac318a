/*
 * Runs the app under Robolectric from main with Bluetooth on and two advertising lamps for 5 s,
 * printing each screen and each lamp's seen count.
 */
package com.callarel.light.standin;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: it starts the app under Robolectric as Android would (the
 * application class, then the launcher activity), on a phone with Bluetooth on and two stand-in
 * lamps near and advertising, and prints each screen it reaches. JUnit's runner only provides
 * Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AndroidHost host = new AndroidHost(System.out);
        for (String address : new String[] {"C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02"}) {
            host.lampsNear.add(new StandInLamp(address));
        }
        host.launch();
        host.run(5000);
        for (StandInLamp lamp : host.lampsNear) {
            System.out.println("stand-in lamp " + lamp.address + ": " + lamp.timesSeen + " advertisements reached the app's scan");
        }
    }
}
