/*
 * Launches the app through the host under three Bluetooth setups and checks where the launcher
 * screen leads: straight to the password screen, through a Bluetooth popup, or to a toast.
 */
package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1: the launcher screen leads to the Password screen, asking for Bluetooth first when it is off,
 * and says so on a phone without Bluetooth.
 */
public class StartTest extends HostTest {

    @Test
    public void withBluetoothOnTheSplashLeadsToThePasswordScreen() {
        bluetoothOn();
        assertTrue(host.launch() instanceof SplashActivity);
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
    }

    @Test
    public void withBluetoothOffThePopupTurnsItOnAndTheAppGoesOn() {
        // No bluetoothOn call here, so the splash meets Bluetooth off and must show the popup
        // first.
        host.launch();
        assertTrue(host.waitFor(PopupActivity.class, 5000));
        assertEquals(host.top().getString(R.string.bt_on_for_use_str), ((TextView) view(R.id.popup_body_text)).getText().toString());

        click(R.id.popup_ok);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(host.waitFor(PasswordActivity.class, 10000));
    }

    @Test
    public void withoutBluetoothAToastSaysSo() {
        // Removing the Bluetooth feature from the package manager gives the phone without
        // Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        host.launch();
        assertEquals(host.top().getString(R.string.bt_not_support_str), ShadowToast.getTextOfLatestToast());
    }
}
