/*
 * Builds single screens directly with Robolectric instead of through the app's flow, and checks
 * their rules. It covers the repeat popup's week mask, the buttons each popup mode shows, how the
 * alarm and timer pickers map to stored values, a reused list row's selection, and Main's page
 * dots. A screen that needs a lamp gets one saved in LampManager with an RSSI of -110, and the
 * main looper is advanced until the screen's read ends. Private save and redraw methods are called
 * by reflection, so no back press or popup is needed.
 */
package com.callarel.light;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callarel.light.adapter.LampListAdapter;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the screens: popup modes and the week mask, the alarm and timer pickers, list rows, the page dots. */
public class ScreenRulesTest extends HostTest {

    /**
     * The screen is built with the extras, taken through setup to the resumed state, and returned.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Every popup gets the mode plus the same body text and marked word, so only the mode and
     * extra keys vary.
     */
    private static Intent popup(int mode) {
        return new Intent().putExtra("popup_mode", mode).putExtra("popup_body_text", "a b").putExtra("popup_body_mark", "b");
    }

    @Test
    public void theRepeatPopupReadsAndWritesTheWeekMaskSundayHighest() {
        // 0x41 is Sunday (bit 6, 0x40) plus Saturday (bit 0, 0x01), so only the first and last day
        // views start selected.
        PopupActivity popup = open(PopupActivity.class, popup(11).putExtra("popup_repeat_week", 0x41));
        int[] days = {R.id.layoutSunday, R.id.layoutMonday, R.id.layoutTuesday, R.id.layoutWednesday, R.id.layoutThursday,
                R.id.layoutFriday, R.id.layoutSaturday};
        for (int i = 0; i < days.length; i++) {
            assertEquals(i == 0 || i == 6, popup.findViewById(days[i]).isSelected());
        }
        popup.findViewById(R.id.layoutMonday).performClick();
        popup.findViewById(R.id.layoutSaturday).performClick();
        // Monday turns on and Saturday turns off, so OK returns 0x40 | 0x20 = 0x60.
        popup.findViewById(R.id.popup_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals(0x60, shadowOf(popup).getResultIntent().getIntExtra("popup_repeat_week", 0));
    }

    @Test
    public void eachPopupModeShowsItsButtons() {
        // A text passed for the OK button stays, except where the mode names its own.
        int given = R.string.init_app_popup_confirm_ok;
        // Each row gives the mode, the OK and cancel visibilities, and the expected OK text. Modes
        // 1 and 7 replace the given text, and mode 9 shows neither button.
        Object[][] modes = {{1, View.VISIBLE, View.GONE, R.string.bt_on_for_use_confirm_str}, {2, View.VISIBLE, View.GONE, given},
                {3, View.VISIBLE, View.GONE, given}, {4, View.VISIBLE, View.VISIBLE, given}, {7, View.VISIBLE, View.VISIBLE, R.string.reg_now},
                {8, View.GONE, View.VISIBLE, given}, {9, View.GONE, View.GONE, given}};
        for (Object[] mode : modes) {
            Activity popup = open(PopupActivity.class, popup((int) mode[0]).putExtra("popup_ok_button_text",
                    RuntimeEnvironment.getApplication().getString(given)));
            Button ok = popup.findViewById(R.id.popup_ok);
            assertEquals("mode " + mode[0], (int) mode[1], ok.getVisibility());
            assertEquals("mode " + mode[0], (int) mode[2], popup.findViewById(R.id.popup_cancel).getVisibility());
            // The OK text is checked only where OK is visible.
            if (ok.getVisibility() == View.VISIBLE) {
                assertEquals("mode " + mode[0], popup.getString((int) mode[3]), ok.getText().toString());
            }
        }
    }

    private static LampDevice stored(int alarmTime, int timerTime) {
        LampDevice lamp = new LampDevice(RuntimeEnvironment.getApplication());
        lamp.setAddress("C0:FF:EE:00:04:01");
        lamp.setAlarmTime(alarmTime);
        lamp.setTimerTime(timerTime);
        // A null record with RSSI -110 makes the lamp too weak to connect, so the screens fall
        // back to the saved values.
        lamp.parseAdvertisement(null, -110, null);
        LampManager.getInstance().saveLamp(lamp);
        return lamp;
    }

    /** The screen reads the lamp; too weak to connect, the read ends and the stored values show. */
    private static <T extends Activity> T openFor(Class<T> screen, LampDevice lamp) {
        T activity = open(screen, new Intent().putExtra("ADDRESS", lamp.getAddress()));
        // The main looper is advanced by 2.1 s so the read attempt ends before the pickers are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return activity;
    }

    private static int picker(Activity activity, int id) {
        return ((NumberPicker) activity.findViewById(id)).getValue();
    }

    @Test
    public void theAlarmPickersShowTwelveHourTimeAndPackItBack() {
        // 0x0005 is 00:05, which shows as AM, hour value 11 (12 o'clock) and minute 5. Repeat 0x22
        // is Monday (0x20) plus Friday (0x02).
        LampDevice lamp = stored(0x0005, 60);
        lamp.setAlarmRepeat(0x22);
        AlarmActivity alarm = openFor(AlarmActivity.class, lamp);
        assertEquals(alarm.getString(R.string.mon) + ", " + alarm.getString(R.string.fri) + " >",
                ((TextView) alarm.findViewById(R.id.txtRepeat)).getText().toString());
        assertEquals(0, picker(alarm, R.id.amPmPicker));
        assertEquals(11, picker(alarm, R.id.hourPicker));
        assertEquals(5, picker(alarm, R.id.minutePicker));

        // 13:00 is 1 PM, so AM/PM is 1 and the hour value is 0.
        lamp.setAlarmTime(13 << 8);
        alarm = openFor(AlarmActivity.class, lamp);
        assertEquals(1, picker(alarm, R.id.amPmPicker));
        assertEquals(0, picker(alarm, R.id.hourPicker));

        ((NumberPicker) alarm.findViewById(R.id.hourPicker)).setValue(11);
        // The private save packs the pickers back. PM with hour value 11 is 12 PM, stored as 12 <<
        // 8.
        ReflectionHelpers.callInstanceMethod(alarm, "saveAlarm");
        assertEquals(12 << 8, lamp.getAlarmTime());
        ((NumberPicker) alarm.findViewById(R.id.amPmPicker)).setValue(0);
        // Switching to AM makes 12 o'clock midnight, packed as 0.
        ReflectionHelpers.callInstanceMethod(alarm, "saveAlarm");
        assertEquals(0, lamp.getAlarmTime());
    }

    @Test
    public void theTimerPickersSplitMinutesAndTheTopHourClearsTheMinutes() {
        LampDevice lamp = stored(0, 90);
        // 90 stored minutes split into hour 1 and minute 30.
        TimerActivity timer = openFor(TimerActivity.class, lamp);
        assertEquals(1, picker(timer, R.id.hourPicker));
        assertEquals(30, picker(timer, R.id.minutePicker));

        // setValue does not notify the change listener, so the private setter is called with true
        // to fire it as a scroll would.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, timer.findViewById(R.id.hourPicker), "setValueInternal",
                ClassParameter.from(int.class, 24), ClassParameter.from(boolean.class, true));
        // Hour 24 is the top value and forces the minutes to 0, so the save gives 24 * 60 = 1440.
        assertEquals(0, picker(timer, R.id.minutePicker));
        ReflectionHelpers.callInstanceMethod(timer, "saveLampSettings");
        assertEquals(24 * 60, lamp.getTimerTime());
    }

    @Test
    public void anUnknownLampClosesTheAutoScreenWithAToast() {
        AutoActivity auto = open(AutoActivity.class, new Intent().putExtra("ADDRESS", "C0:FF:EE:00:04:09"));
        // An address LampManager does not hold finishes the screen during creation and shows the
        // fixed toast.
        assertTrue(auto.isFinishing());
        assertEquals("잘못된 접근 방식입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledListRowShowsItsOwnLampsSelection() {
        ArrayList<Pair<LampDevice, String>> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            LampDevice lamp = new LampDevice(RuntimeEnvironment.getApplication());
            lamp.setAddress("C0:FF:EE:00:05:0" + i);
            // The second member of each pair is passed as FORCE_DELETE, as the adapter's rows take
            // it.
            items.add(new Pair<>(lamp, "FORCE_DELETE"));
        }
        LampListAdapter adapter = new LampListAdapter(Robolectric.buildActivity(Activity.class).setup().get(), items);
        View row = adapter.getView(0, null, null);
        row.findViewById(R.id.layoutScanLampItem).performClick();
        // Row 0's view is passed back for position 1, so its selection must come from lamp 1, not
        // from the reused view.
        assertFalse(adapter.getView(1, row, null).findViewById(R.id.layoutScanLampItem).isSelected());
        assertTrue(adapter.getView(0, row, null).findViewById(R.id.layoutScanLampItem).isSelected());
    }

    @Test
    public void thePageDotsHideForOnePageAndMarkTheClampedCurrentPage() {
        MainActivity main = open(MainActivity.class, new Intent());
        ViewGroup dots = main.findViewById(R.id.layoutIndicator);
        // Three pages with current page 5 are clamped to the last dot, index 2, which alone gets
        // page_sel.
        ReflectionHelpers.callInstanceMethod(main, "updatePageIndicator", ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 5));
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2 ? R.drawable.page_sel : R.drawable.page, shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        ReflectionHelpers.callInstanceMethod(main, "updatePageIndicator", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 0));
        // A single page hides the dots. With no lamps stored, Main shows layoutNoLamp and stays
        // open.
        assertEquals(View.GONE, dots.getVisibility());
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.layoutNoLamp).isShown());
    }
}
