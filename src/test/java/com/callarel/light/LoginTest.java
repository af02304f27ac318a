package com.callarel.light;

import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4: on a fresh app, the password of registered lamps near logs in and stores the closest one. */
public class LoginTest extends HostTest {

    private void enter(String password) {
        // After each popup closes, the password screen must be back on top before typing again.
        assertTrue(host.waitFor(() -> host.top() instanceof PasswordActivity, 5000));
        type(R.id.editPass, password);
        click(R.id.btnOK);
    }

    @Test
    public void theLampsPasswordLogsInAndWrongOnesArePointedOut() {
        StandInLamp lamp = lampNear();
        lamp.register(0, 0, "1234", 0x41424344);
        bluetoothOn();
        host.launch();
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
        seenByThisScreen(lamp);

        enter("123");
        // A three-digit entry is refused with the registration text popup.
        assertTrue(waitForPopup(R.string.register_passward_activity_text2, 2000));
        click(R.id.popup_ok);

        enter("9999");
        assertTrue(waitForPopup(R.string.passward_activity_popup_text_error_password, 15000));
        // A wrong password stores no lamp.
        assertEquals(0, LampManager.getInstance().getLampCount());
        click(R.id.popup_ok);

        host.run(1500);
        enter("1234");
        assertTrue(host.waitFor(MainActivity.class, 15000));
        // The lamp in range becomes the first stored lamp.
        assertEquals(lamp.address, LampManager.getInstance().getLamp(0).getAddress());
        assertEquals(0x41424344L, SettingsStore.getLong("hidden_password", -1));
        assertTrue(SettingsStore.getBoolean("reg_info_initialized", false));
    }
}
