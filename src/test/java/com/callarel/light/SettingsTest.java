/*
 * Drives the Settings screen through the host, with one test per list row. openSettings brings up
 * the main screen with the given lamps and presses the settings button. The tests then pick rows
 * of R.id.listView by position, so they fix the row order: reset password, default values, delete,
 * force delete, init app, app info. After each action a test waits up to a real-time limit for the
 * next activity or popup, then checks the screen, SettingsStore keys, the lamp manager or the lamp
 * table.
 */
package com.callarel.light;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.callarel.light.components.SeekArc;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;
import com.callarel.light.storage.SettingsStore;

import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15, J16 and J19-J22: the Settings list and the screens it opens. */
public class SettingsTest extends HostTest {

    private void openSettings(StandInLamp... lamps) {
        onMainWith(lamps);
        click(R.id.btnRight2);
        assertTrue(host.waitFor(SettingActivity.class, 2000));
    }

    @Test
    public void eachRowOpensItsScreen() {
        openSettings(lampNear());
        Class<?>[] screens = {ResetPasswordActivity.class, EditDefaultLampValueActivity.class, DeleteLampActivity.class,
                ForceDeleteLampActivity.class, InitAppActivity.class, AppInfoActivity.class};
        // Each pass opens row n, expects screens[n] on top, finishes it and waits for the settings
        // screen again. Without that wait, the next row click would reach the screen that is
        // closing.
        for (int row = 0; row < screens.length; row++) {
            clickItem(R.id.listView, row);
            Class<?> screen = screens[row];
            assertTrue(screen.getSimpleName(), host.waitFor(() -> screen.isInstance(host.top()), 2000));
            host.top().finish();
            assertTrue(host.waitFor(SettingActivity.class, 2000));
        }
    }

    @Test
    public void theDefaultBrightnessAndColourGoToTheNextRegisteredLamp() {
        StandInLamp known = lampNear();
        openSettings(known);
        clickItem(R.id.listView, 1);
        assertTrue(host.waitFor(EditDefaultLampValueActivity.class, 2000));
        // A down and an up at arc position 9 set the brightness. The store must then hold 45 under
        // default_led_level while the reopened arc shows 9, so the stored value and the arc
        // position are different numbers.
        touchArc(view(R.id.seekArcBrightness), 9, MotionEvent.ACTION_DOWN);
        touchArc(view(R.id.seekArcBrightness), 9, MotionEvent.ACTION_UP);
        dragBar(view(R.id.seekbarColor), 12);
        click(R.id.btnSave);
        assertEquals(45, SettingsStore.getInt("default_led_level", 0));
        assertEquals(12, SettingsStore.getInt("default_color_temperature", 0));
        assertTrue(host.waitFor(SettingActivity.class, 5000));
        clickItem(R.id.listView, 1);
        assertTrue(host.waitFor(EditDefaultLampValueActivity.class, 2000));
        assertEquals(9, this.<SeekArc>view(R.id.seekArcBrightness).getProgress());
        assertEquals(12, this.<SeekBar>view(R.id.seekbarColor).getProgress());
        host.top().onBackPressed();
        assertTrue(host.waitFor(SettingActivity.class, 2000));

        // This lamp is created only after the defaults are saved and is registered below through
        // the add-lamp flow, so its fields show what a newly registered lamp receives.
        StandInLamp added = lampNear();
        host.top().onBackPressed();
        assertTrue(host.waitFor(MainActivity.class, 2000));
        click(R.id.btnRight1);
        assertTrue(host.waitFor(AddLampActivity.class, 2000));
        host.run(1000);
        click(R.id.btnNext);
        assertTrue(host.waitFor(() -> text(R.id.txt01).equals(host.top().getString(R.string.activity_add_lamp_text1_reg_lamp, "1")), 6000));
        clickRow(R.id.listViewScanLamp, 0, R.id.layoutScanLampItem);
        assertTrue(waitForPopup(R.string.popup_text_register_lamp, 15000));
        click(R.id.popup_ok);
        assertTrue(host.waitFor(added::isRegistered, 15000));
        // The registration frame must carry colour 12, the saved default, and level 10 rather than
        // the stored 45.
        assertEquals(12, added.colorTemperature);
        assertEquals(10, added.ledLevel);
    }

    @Test
    public void forceDeleteRemovesTheSelectedLampFromListAndDatabase() {
        StandInLamp kept = lampNear();
        StandInLamp removed = lampNear();
        openSettings(kept, removed);
        // Row 3 opens force delete and row 1 of its scan list is picked. The checks then require
        // the other lamp, kept, to be the only one left in both the manager and the lamp table.
        clickItem(R.id.listView, 3);
        assertTrue(host.waitFor(ForceDeleteLampActivity.class, 2000));
        assertTrue(text(R.id.txt02).startsWith(host.top().getString(R.string.activity_force_delete_lamp_text2)));
        click(R.id.btnNext);
        clickRow(R.id.listViewScanLamp, 1, R.id.layoutScanLampItem);
        host.run(600);
        click(R.id.btnNext);
        assertTrue(waitForPopup(R.string.popup_text_force_delete_confirm, 2000));
        click(R.id.popup_ok);
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertEquals(1, LampManager.getInstance().getLampCount());
        assertEquals(kept.address, LampManager.getInstance().getLamp(0).getAddress());
        assertEquals(1, com.callarel.light.storage.LampAlarmDao.getAllLamps().size());
    }

    @Test
    public void initializeAppClearsLampsSettingsAndDatabaseThenRestarts() {
        openSettings(lampNear());
        clickItem(R.id.listView, 4);
        assertTrue(host.waitFor(InitAppActivity.class, 2000));
        click(R.id.btnInit);
        assertTrue(waitForPopup(R.string.init_app_popup_confirm, 2000));
        click(R.id.popup_ok);
        // After the confirm, the app must restart at the splash screen with no lamps,
        // reg_info_initialized false, hidden_password -1 and an empty lamp table, the values
        // SettingsStore.resetDefaults leaves. The splash then moves on to the password screen.
        assertTrue(host.waitFor(SplashActivity.class, 5000));
        assertEquals(0, LampManager.getInstance().getLampCount());
        assertFalse(SettingsStore.getBoolean("reg_info_initialized", true));
        assertEquals(-1, SettingsStore.getLong("hidden_password", 0));
        assertEquals(0, com.callarel.light.storage.LampAlarmDao.getAllLamps().size());
        assertTrue(host.waitFor(PasswordActivity.class, 5000));
    }

    @Test
    public void resetPasswordWalksItsFourStepsThenRestarts() {
        openSettings(lampNear());
        clickItem(R.id.listView, 0);
        assertTrue(host.waitFor(ResetPasswordActivity.class, 2000));
        int[] titles = {R.string.activity_reset_password_start_text, R.string.activity_reset_password_connect_lamp_text1,
                R.string.activity_reset_password_init_lamp_text1};
        // Each of the first three steps shows its own heading in txt01 and advances with Next
        // after 600 ms. The third Next shows the success layout, which leads to the splash screen
        // within 3 s without a click.
        for (int title : titles) {
            assertEquals(host.top().getString(title), text(R.id.txt01));
            host.run(600);
            click(R.id.btnNext);
        }
        assertEquals(View.VISIBLE, view(R.id.layoutSuccess).getVisibility());
        assertTrue(host.waitFor(SplashActivity.class, 3000));
    }

    /** The store check goes through a proxy here that takes the connection and never answers. */
    @Test
    public void appInfoShowsTheVersionAndAnUnknownUpdateWhenTheStoreDoesNotAnswer() throws Exception {
        // Port 0 takes any free port. The socket accepts connections into its backlog but never
        // reads or writes, so a store check sent through it gets no answer.
        try (ServerSocket silentProxy = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(silentProxy.getLocalPort()));
            openSettings(lampNear());
            long start = System.nanoTime();
            clickItem(R.id.listView, 5);
            assertTrue(host.waitFor(AppInfoActivity.class, 40000));
            // The wait allows 40 s, but the screen must appear within 5 s of the click, so opening
            // App Info must not wait for the store check. The update button then reads unknown and
            // is disabled.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
            assertEquals(host.top().getString(R.string.current_version) + " 0.8", text(R.id.txtVersion));
            assertEquals(host.top().getString(R.string.unknown), text(R.id.btnUpdate));
            assertFalse(view(R.id.btnUpdate).isEnabled());
        } finally {
            System.setProperty("https.proxyPort", "9");
        }
    }
}
