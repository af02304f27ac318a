/*
 * Opens registration from the password screen, on a fresh app with Bluetooth on. Two different
 * entries must show an error and store nothing. Two matching entries must show the success layout,
 * open Add lamp with MODE 0, and store the password and its hash prefix.
 */
package com.callarel.light;

import android.view.View;

import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: a new password, entered twice, is stored and leads to Add lamp. */
public class RegisterPasswordTest extends HostTest {

    @Test
    public void theSameFourDigitsTwiceAreStoredAndAddLampFollows() {
        bluetoothOn();
        host.launch();
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
        click(R.id.txtRegPass);
        assertTrue(host.waitFor(RegPasswordActivity.class, 1000));

        type(R.id.txtPass, "1234");
        type(R.id.txtPassComfirm, "1235");
        click(R.id.btnRegister);
        // A mismatch leaves the error text in the description and the stored password empty.
        assertEquals(host.top().getString(R.string.register_passward_activity_error_text1), text(R.id.txtDescription));
        assertEquals("", SettingsStore.getString("user_password", ""));

        // Only the confirmation is retyped. The first field still holds 1234.
        type(R.id.txtPassComfirm, "1234");
        host.run(600);
        click(R.id.btnRegister);
        assertEquals(View.VISIBLE, view(R.id.layoutSuccess).getVisibility());
        assertTrue(host.waitFor(AddLampActivity.class, 3000));
        assertEquals(0, host.top().getIntent().getIntExtra("MODE", -1));
        assertEquals("1234", SettingsStore.getString("user_password", ""));
        // The stored hash equals AppUtil.hashPrefix of the password's bytes.
        assertEquals(AppUtil.hashPrefix("1234".getBytes()), SettingsStore.getLong("user_only_hash", 0));
    }
}
