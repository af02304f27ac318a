package com.callarel.light;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.light.lamp.LampManager;
import com.callarel.light.standin.StandInLamp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: Main shows a page per stored lamp with that lamp's own features, reads every lamp's state and
 * asks before quitting.
 */
public class MainScreenTest extends HostTest {

    @Test
    public void pagesFollowTheLampsAndBackAsksBeforeQuitting() {
        StandInLamp first = lampNear();
        StandInLamp second = lampNear();
        // This is the only difference between the lamps, so any control shown on just one page
        // follows that lamp's hardware.
        second.hw = 0x04;
        onMainWith(first, second);
        assertEquals(2, LampManager.getInstance().getLampCount());
        ViewGroup dots = view(R.id.layoutIndicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(2, dots.getChildCount());
        ViewPager pager = view(R.id.viewPager);
        // Each of the three controls must be visible on exactly one of the two pages.
        for (int feature : new int[] {R.id.btnMood, R.id.layoutSecurity, R.id.layoutAuto}) {
            int pagesShowing = 0;
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).findViewById(feature).getVisibility() == View.VISIBLE) pagesShowing++;
            assertEquals(1, pagesShowing);
        }

        first.brightness = 70;
        second.intensity = 30;
        click(R.id.btnLeft);
        assertTrue(host.waitFor(() -> LampManager.getInstance().findLampById(first.address).getBrightness() == 70
                && LampManager.getInstance().findLampById(second.address).getIntensity() == 30, 20000));
        // Both read values must also appear on the pages, as [70%] and [30%].
        assertTrue(host.waitFor(() -> describe(pager).contains("[70%]") && describe(pager).contains("[30%]"), 3000));

        host.top().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(host.top().getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and the activity keeps running.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        host.run(200);
        assertFalse(dialog.isShowing());
        assertFalse(host.top().isFinishing());
    }
}
