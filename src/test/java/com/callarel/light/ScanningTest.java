/*
 * Checks what Main does by itself with scan results. A stored lamp's changed state is taken in, a
 * lamp registered with these values is added without a login, and a lamp whose registration
 * changes is dropped. It also checks that turning Bluetooth off closes the open connections. A new
 * scan is forced by visiting Settings and coming back to Main.
 */
package com.callarel.light;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.callarel.light.ble.BleManager;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: what the app does by itself with the lamps its scans see, and when Bluetooth goes off. */
public class ScanningTest extends HostTest {

    /** A while in Settings and back: Main scans again. */
    private void scanAgain() {
        // btnRight2 opens Settings. One second there, then back, sends Main through its scan
        // again.
        click(R.id.btnRight2);
        assertTrue(host.waitFor(SettingActivity.class, 2000));
        host.run(1000);
        host.top().onBackPressed();
        assertTrue(host.waitFor(MainActivity.class, 2000));
    }

    @Test
    public void scanningKeepsChangesAddsThisPhonesLampsAndDropsOnesWithAnotherHash() {
        StandInLamp stored = lampNear();
        onMainWith(stored);
        stored.brightness = 30;
        stored.lightOn = false;
        StandInLamp registeredHere = lampNear();
        registeredHere.register(0, 7, "1234", 0x41424344);
        scanAgain();
        assertTrue(host.waitFor(() -> LampManager.getInstance().findLampById(stored.address).getBrightness() == 30
                && LampManager.getInstance().findLampById(stored.address).getMode() == 0, 5000));
        assertTrue(host.waitFor(() -> LampManager.getInstance().findLampById(registeredHere.address) != null, 5000));

        // After being registered again with other values, the stored lamp is dropped on the next
        // scan, which leaves only the lamp registered with the matching ones.
        stored.register(0, 0, "9999", 0x61626364);
        assertTrue(host.waitFor(() -> LampManager.getInstance().findLampById(stored.address) == null, 5000));
        assertEquals(1, LampManager.getInstance().getLampCount());
    }

    @Test
    public void bluetoothTurnedOffClosesTheConnections() {
        StandInLamp lamp = lampNear();
        onMainWith(lamp);
        click(R.id.btnLeft);
        // btnLeft connects to the lamp, and the test waits until its service is ready.
        assertTrue(host.waitFor(() -> BleManager.getInstance().isServiceReady(lamp.address), 15000));

        BluetoothAdapter.getDefaultAdapter().disable();
        // The app is expected to close connections on this state-change broadcast, so after
        // disabling the adapter the test sends it, ON to OFF.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.run(200);
        assertNull(BleManager.getInstance().getConnection(lamp.address));
        List<BluetoothGatt> gatts = shadowOf(lamp.device).getBluetoothGatts();
        // The last GATT opened on the lamp's device must be closed, not just dropped from
        // BleManager.
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }
}
