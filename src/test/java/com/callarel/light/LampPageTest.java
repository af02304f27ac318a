package com.callarel.light;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.callarel.light.components.SeekArc;
import com.callarel.light.standin.StandInLamp;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J6-J9 and J14: the controls of a lamp's page on Main change the lamp. */
public class LampPageTest extends HostTest {
    private StandInLamp lamp;

    @Before
    public void onMain() {
        lamp = lampNear();
        onMainWith(lamp);
    }

    @Test
    public void thePowerButtonSwitchesTheLightOffAndOn() {
        click(R.id.btnLampOnOff);
        // The power button's selected state mirrors the light being on, so both must flip
        // together.
        assertTrue(host.waitFor(() -> !lamp.lightOn && !view(R.id.btnLampOnOff).isSelected(), 15000));
        host.run(600);
        click(R.id.btnLampOnOff);
        assertTrue(host.waitFor(() -> lamp.lightOn && view(R.id.btnLampOnOff).isSelected(), 15000));
    }

    @Test
    public void draggingTheArcSetsTheBrightness() {
        SeekArc arc = view(R.id.seekArcBrightness);
        touchArc(arc, 15, MotionEvent.ACTION_DOWN);
        host.run(1500);
        // The label reads 80% as soon as the finger lifts, before the lamp reports the value.
        touchArc(arc, 15, MotionEvent.ACTION_UP);
        assertEquals("80%", text(R.id.txtBrightness));
        assertTrue(host.waitFor(() -> lamp.brightness == 80, 15000));
    }

    @Test
    public void theColourBarSetsTheIntensity() {
        dragBar(view(R.id.seekBarColor), 8);
        // The label is read at once after the drag, and the lamp's intensity is then awaited
        // separately.
        assertEquals("40%", text(R.id.txtColor));
        assertTrue(host.waitFor(() -> lamp.intensity == 40, 15000));
    }

    @Test
    public void theMoodButtonSwitchesMoodOnAndOff() {
        assertEquals(View.VISIBLE, view(R.id.btnMood).getVisibility());
        click(R.id.btnMood);
        // The mood button turns selected together with the lamp's mood flag.
        assertTrue(host.waitFor(() -> lamp.mood && view(R.id.btnMood).isSelected(), 15000));
        host.run(1500);
        click(R.id.btnMood);
        assertTrue(host.waitFor(() -> !lamp.mood, 15000));
    }

    @Test
    public void theWriteButtonRenamesTheLampAndAnEmptyNameKeepsThePopup() {
        click(R.id.btnWrite);
        assertTrue(host.waitFor(PopupActivity.class, 1000));
        type(R.id.txtLampName, "");
        // OK with an empty name is refused: the popup stays on top and is not finishing.
        click(R.id.popup_ok);
        host.run(300);
        assertTrue(host.top() instanceof PopupActivity);
        assertFalse(host.top().isFinishing());
        host.run(300);
        type(R.id.txtLampName, "Bed");
        click(R.id.popup_ok);
        assertTrue(host.waitFor(MainActivity.class, 1000));
        ViewPager pager = view(R.id.viewPager);
        // describe renders the pager's views as text, with each shown value in brackets, so the
        // new label appears as [Bed].
        assertTrue(host.waitFor(() -> describe(pager).contains("[Bed]"), 2000));
    }
}
