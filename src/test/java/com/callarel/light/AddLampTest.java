package com.callarel.light;

import android.support.v4.view.ViewPager;

import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J3: Add lamp scans, registers the lamp the user taps, names it and shows it on Main. */
public class AddLampTest extends HostTest {

    private void openAddLamp() {
        bluetoothOn();
        // A stored password and Bluetooth on are the state in which launch is expected to open Add
        // lamp within 5 s.
        SettingsStore.putString("user_password", "1234");
        host.launch();
        assertTrue(host.waitFor(AddLampActivity.class, 5000));
    }

    @Test
    public void aTappedLampIsRegisteredNamedAndShownOnMain() {
        StandInLamp near = lampNear();
        StandInLamp far = lampNear();
        // The far lamp's weaker signal is meant to keep it off row 0, which the asserts below take
        // to be the near lamp.
        far.rssi = -70;
        openAddLamp();
        click(R.id.btnNext);
        // The scan must list both lamps: the text formatted with "2" has to appear within 5 s.
        assertTrue(host.waitFor(() -> text(R.id.txt01).equals(host.top().getString(R.string.activity_add_lamp_text1_reg_lamp, "2")), 5000));

        clickRow(R.id.listViewScanLamp, 0, R.id.layoutScanLampItem);
        assertTrue(waitForPopup(R.string.popup_text_register_lamp, 15000));
        click(R.id.popup_ok);
        assertTrue(host.waitFor(() -> host.top() instanceof AddLampActivity && text(R.id.txtInput).equals("Lamp"), 15000));

        // The app's hidden password must equal the hash the tapped lamp now advertises, with group
        // 0 and sub 0 both in the lamp and in the stored copy; the lamp not tapped still
        // advertises -1.
        long hidden = SettingsStore.getLong("hidden_password", -1);
        assertEquals(hidden, near.advertisedHash());
        assertEquals(0, near.group);
        assertEquals(0, near.sub);
        assertEquals(-1, far.advertisedHash());
        LampDevice stored = LampManager.getInstance().findLampById(near.address);
        assertEquals(0, stored.getSubId());

        click(R.id.txtInput);
        assertTrue(host.waitFor(PopupActivity.class, 1000));
        type(R.id.txtLampName, "Desk");
        click(R.id.popup_ok);
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertEquals("Desk", LampManager.getInstance().findLampById(near.address).getLabel());
        ViewPager pager = view(R.id.viewPager);
        // One stored lamp gives one pager page, whose texts must include the new name.
        assertTrue(host.waitFor(() -> pager.getChildCount() == 1, 2000));
        assertTrue(describe(pager).contains("[Desk]"));
    }

    @Test
    public void withNoLampNearTheNoLampStepShows() {
        openAddLamp();
        click(R.id.btnNext);
        assertTrue(host.waitFor(() -> text(R.id.txt01).equals(host.top().getString(R.string.activity_add_lamp_text1_no_lamp)), 6000));
    }
}
