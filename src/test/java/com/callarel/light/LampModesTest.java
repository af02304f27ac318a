package com.callarel.light;

import android.widget.NumberPicker;
import android.widget.Switch;

import com.callarel.light.standin.StandInLamp;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10-J13: the alarm, timer, security and auto toggles of a page, and their screens. */
public class LampModesTest extends HostTest {
    private StandInLamp lamp;

    @Before
    public void onMain() {
        lamp = lampNear();
        onMainWith(lamp);
    }

    private void openScreen(int toggle, Class<?> screen) {
        // A consumed long press keeps the click toggle from firing too when the finger lifts.
        assertTrue(view(toggle).performLongClick());
        // The screen counts as open only once the top activity is an instance of the expected
        // class, checked for up to 2 s.
        assertTrue(host.waitFor(() -> screen.isInstance(host.top()), 2000));
    }

    /** Back with changes asks first; OK sends them to the lamp. */
    private void backAndConfirm() {
        host.top().onBackPressed();
        // Every caller changes something before calling this, because the test waits for the
        // changed-data popup and fails if it never appears.
        assertTrue(waitForPopup(R.string.popup_text_changed_data_confirm, 2000));
        click(R.id.popup_ok);
    }

    @Test
    public void alarmToggleAndScreenSetOnOffDaysAndTime() {
        click(R.id.layoutAlarm);
        assertTrue(host.waitFor(() -> lamp.alarmOn, 15000));
        // Alarm times pack the hour in the high byte and the minute in the low byte, so 0x0700 is
        // 07:00.
        assertEquals(0x0700, lamp.alarmTime);

        openScreen(R.id.layoutAlarm, AlarmActivity.class);
        assertTrue(host.waitFor(() -> this.<Switch>view(R.id.switchOnOff).isChecked(), 15000));
        // The hour picker holds the 12-hour hour minus one, so 7 o'clock shows as 6.
        assertEquals(6, this.<NumberPicker>view(R.id.hourPicker).getValue());

        click(R.id.layoutRepeat);
        assertTrue(host.waitFor(PopupActivity.class, 1000));
        click(R.id.layoutSunday);
        // These clicks toggle days. The result checked below, 0x3e, is Monday to Friday (Sunday is
        // 0x40, down to Saturday at 0x01), so the two clicks cleared the weekend from a mask that
        // held all seven days.
        click(R.id.layoutSaturday);
        click(R.id.popup_ok);
        // The check passes only when the popup has closed back onto the alarm screen and the
        // summary now starts with Monday.
        assertTrue(host.waitFor(() -> host.top() instanceof AlarmActivity
                && text(R.id.txtRepeat).startsWith(host.top().getString(R.string.mon)), 2000));
        // PM is picker value 1 and hour value 5 is 6 o'clock, so the packed time is (6 + 12) << 8
        // | 30, which is 18:30.
        this.<NumberPicker>view(R.id.amPmPicker).setValue(1);
        this.<NumberPicker>view(R.id.hourPicker).setValue(5);
        this.<NumberPicker>view(R.id.minutePicker).setValue(30);
        backAndConfirm();
        assertTrue(host.waitFor(() -> lamp.alarmRepeat == 0x3e && lamp.alarmTime == (18 << 8 | 30), 15000));
        assertTrue(lamp.alarmOn);
    }

    @Test
    public void timerToggleAndScreenSetTheMinutes() {
        click(R.id.layoutTimer);
        // The toggle alone starts a 60-minute timer, and the toggle view turns selected to match.
        assertTrue(host.waitFor(() -> lamp.timerOn && lamp.timerMinutes == 60 && view(R.id.layoutTimer).isSelected(), 15000));
        click(R.id.layoutTimer);
        assertTrue(host.waitFor(() -> !lamp.timerOn, 15000));

        openScreen(R.id.layoutTimer, TimerActivity.class);
        // Those 60 minutes appear as 1 in the hour picker. The timer was switched off above, so
        // the switch starts unchecked.
        assertTrue(host.waitFor(() -> this.<NumberPicker>view(R.id.hourPicker).getValue() == 1, 15000));
        assertFalse(this.<Switch>view(R.id.switchOnOff).isChecked());
        this.<Switch>view(R.id.switchOnOff).setChecked(true);
        this.<NumberPicker>view(R.id.hourPicker).setValue(2);
        this.<NumberPicker>view(R.id.minutePicker).setValue(15);
        backAndConfirm();
        // 2 hours and 15 minutes are saved as 2 * 60 + 15 = 135 minutes.
        assertTrue(host.waitFor(() -> lamp.timerOn && lamp.timerMinutes == 135, 15000));
    }

    @Test
    public void securityToggleAndScreenSwitchLevelFour() {
        click(R.id.layoutSecurity);
        // Security mode appears on the lamp as level 4, and a second tap returns it to level 0.
        assertTrue(host.waitFor(() -> lamp.level == 4, 15000));
        host.run(1500);
        click(R.id.layoutSecurity);
        assertTrue(host.waitFor(() -> lamp.level == 0, 15000));

        openScreen(R.id.layoutSecurity, SecurityActivity.class);
        this.<Switch>view(R.id.switchOnOff).setChecked(true);
        assertTrue(host.waitFor(() -> lamp.level == 4, 15000));
        // The screen's switch sends level 4 at once, without back and confirm, and then shows the
        // start popup.
        assertTrue(waitForPopup(R.string.popup_start_security_mode, 2000));
    }

    @Test
    public void autoToggleAndScreenChooseDayNightAndOff() {
        click(R.id.layoutAuto);
        // Auto mode is level 2 when set with Day and level 3 with Night, as the later checks show.
        assertTrue(host.waitFor(() -> lamp.level == 2, 15000));

        openScreen(R.id.layoutAuto, AutoActivity.class);
        // The screen opens matching the lamp: switch on and Day selected.
        assertTrue(this.<Switch>view(R.id.switchOnOff).isChecked());
        assertTrue(view(R.id.layoutDay).isSelected());
        click(R.id.layoutNight);
        backAndConfirm();
        assertTrue(host.waitFor(() -> lamp.level == 3, 15000));

        // After confirming, the auto screen is on top again, which lets the switch be turned off
        // there.
        assertTrue(host.waitFor(AutoActivity.class, 2000));
        host.run(1500);
        this.<Switch>view(R.id.switchOnOff).setChecked(false);
        backAndConfirm();
        assertTrue(host.waitFor(() -> lamp.level == 0, 15000));
    }
}
