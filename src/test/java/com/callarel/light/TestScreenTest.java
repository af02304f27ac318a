/*
 * Gives a lamp scene id 258 and index 7 and checks that the test screen shows them. It then types
 * new values and checks that Send writes them to the lamp.
 */
package com.callarel.light;

import android.content.Intent;

import com.callarel.light.standin.StandInLamp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J23: the test screen reads a lamp's scene id and index, and writes new ones. */
public class TestScreenTest extends HostTest {

    @Test
    public void pickingALampReadsItsSceneAndSendWritesIt() {
        StandInLamp lamp = lampNear();
        lamp.sceneId = 258;
        lamp.sceneIndex = 7;
        onMainWith(lamp);
        host.top().startActivity(new Intent(host.top(), TestActivity.class));
        assertTrue(host.waitFor(TestActivity.class, 2000));
        // The values arrive only after an exchange with the lamp, so the test waits up to 15 s for
        // both fields.
        assertTrue(host.waitFor(() -> text(R.id.txtTest1).equals("258") && text(R.id.txtTest2).equals("7"), 15000));

        type(R.id.txtTest1, "300");
        type(R.id.txtTest2, "9");
        host.run(1500);
        click(R.id.btnSend);
        assertTrue(host.waitFor(() -> lamp.sceneId == 300, 15000));
        assertEquals(9, lamp.sceneIndex);
    }
}
