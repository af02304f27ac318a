package com.callarel.light;

import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17 and J18: lamps chosen from a scan get the init frame and forget their registration. */
public class DeleteLampTest extends HostTest {

    /** Scans until each lamp near is listed, checks the first one and confirms: it is initialized. */
    private void scanSelectAndInit(StandInLamp expected, int lampsNear) {
        // The first scan must show the registered-lamp text with "1", then one list row per lamp
        // near.
        click(R.id.btnNext);
        assertTrue(host.waitFor(() -> text(R.id.txt01).equals(host.top().getString(R.string.activity_add_lamp_text1_reg_lamp, "1")), 6000));
        assertTrue(host.waitFor(() -> this.<android.widget.ListView>view(R.id.listViewScanLamp).getChildCount() == lampsNear, 3000));
        // Next with no row selected must raise the nothing-selected popup and leave the delete
        // screen on top within 4 s.
        host.run(600);
        click(R.id.btnNext);
        assertTrue(waitForPopup(R.string.selected_nothing_lamp, 2000));
        assertTrue(host.waitFor(DeleteLampActivity.class, 4000));

        clickRow(R.id.listViewScanLamp, 0, R.id.layoutScanLampItem);
        // Waits up to 15 s for the tapped row to show as selected.
        assertTrue(host.waitFor(() -> view(R.id.listViewScanLamp).isShown() && this.<android.widget.ListView>view(R.id.listViewScanLamp)
                .getChildAt(0).findViewById(R.id.layoutScanLampItem).isSelected(), 15000));
        click(R.id.btnNext);
        assertTrue(waitForPopup(R.string.popup_text_init_lamp, 2000));
        click(R.id.popup_ok);
        assertTrue(host.waitFor(() -> !expected.isRegistered(), 15000));
        assertEquals(-1, expected.advertisedHash());
    }

    @Test
    public void deleteLampsInitializesTheSelectedLampAndDropsIt() {
        StandInLamp deleted = lampNear();
        StandInLamp kept = lampNear();
        onMainWith(deleted);
        // Kept is registered in its own state after login, under the same password and hash.
        kept.register(0, 1, "1234", 0x41424344);
        click(R.id.btnRight2);
        assertTrue(host.waitFor(SettingActivity.class, 2000));
        // Settings item 2 opens the delete screen.
        clickItem(R.id.listView, 2);
        assertTrue(host.waitFor(DeleteLampActivity.class, 2000));
        host.run(1000);

        scanSelectAndInit(deleted, 2);
        assertTrue(host.waitFor(MainActivity.class, 5000));
        // Every lamp still stored must be the kept one.
        for (com.callarel.light.lamp.LampDevice stored : LampManager.getInstance().getLamps())
            assertEquals(kept.address, stored.getAddress());
        assertTrue(kept.isRegistered());
    }

    @Test
    public void findPasswordSearchesAgainUntilALampIsNearThenInitializesIt() {
        bluetoothOn();
        host.launch();
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
        click(R.id.txtFindPass);
        assertTrue(host.waitFor(DeleteLampActivity.class, 2000));
        host.run(1000);
        click(R.id.btnNext);
        // With no lamp near, the first scan ends on the no-lamp text; the lamp placed afterwards,
        // under another password and hash, is found by the helper's next scan.
        assertTrue(host.waitFor(() -> text(R.id.txt01).equals(host.top().getString(R.string.activity_add_lamp_text1_no_lamp)), 6000));

        StandInLamp lamp = lampNear();
        lamp.register(0, 0, "5678", 0x51525354);
        host.run(1000);
        scanSelectAndInit(lamp, 1);
        // After the init, this path returns to Password rather than Main.
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
    }
}
