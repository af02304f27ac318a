/*
 * Runs the activity stack for Robolectric: each activity the app starts becomes a new controller
 * on the stack, and finished ones are destroyed, resuming the one below with any result. turn()
 * lets lamps advertise, runs the main looper up to real time, then follows starts and finishes.
 * waitFor and run repeat turns every 10 ms.
 */
package com.callarel.light.standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that Robolectric leaves out: the activity stack. It starts the
 * launcher activity, starts each activity the app asks for (pausing the one below, and stopping it
 * unless the new one floats above it), delivers results to the requester, destroys finished
 * activities, and runs the main looper in step with real time, so that the app's BLE threads and
 * timers meet its handler work. Lamps near advertise every 100 ms.
 */
public class AndroidHost {
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean paused, stopped;
    }

    public final List<StandInLamp> lampsNear = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream log;
    private Activity anyActivity;
    private long lastTurn = System.currentTimeMillis(), lastAdvert;
    private String lastScreen = "";

    /** log: where each screen reached is printed, or null. */
    public AndroidHost(PrintStream log) {
        this.log = log;
    }

    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        lastTurn = System.currentTimeMillis();
        turn();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the host until the condition holds, for timeoutMs of real time at most. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            turn();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public boolean waitFor(Class<? extends Activity> screen, long timeoutMs) {
        return waitFor(() -> screen.isInstance(top()), timeoutMs);
    }

    public void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** One turn: lamps advertise, the main looper catches up with real time, the stack follows. */
    public void turn() {
        long now = System.currentTimeMillis();
        if (now - lastAdvert >= 100) {
            lastAdvert = now;
            for (StandInLamp lamp : lampsNear) {
                lamp.advertise();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTurn)));
        lastTurn = now;
        follow();
        shadowOf(Looper.getMainLooper()).idle();
        if (log != null && top() != null && !describe(top()).equals(lastScreen)) {
            lastScreen = describe(top());
            log.println(lastScreen);
        }
    }

    private void follow() {
        ShadowActivity.IntentForResult started;
        List<ShadowActivity.IntentForResult> intents = new ArrayList<>();
        while (anyActivity != null && (started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            intents.add(0, started);
        }
        for (ShadowActivity.IntentForResult intent : intents) {
            start(intent.intent, intent.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                finish(entry, true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        // An intent without an explicit component is logged and dropped here, unlike Android,
        // which resolves implicit intents to a matching activity.
        ComponentName component = intent.getComponent();
        if (component == null) {
            if (log != null) {
                log.println("(no activity here handles " + intent + ")");
            }
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TASK empties the stack here even without FLAG_ACTIVITY_NEW_TASK,
        // which Android needs alongside it. Other flags and launch modes are ignored, so every
        // start builds a new instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishAll();
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.paused) {
            below.controller.pause();
            below.paused = true;
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            entry.controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        anyActivity = entry.controller.get();
        stack.add(entry);
        if (below != null && !below.stopped && !entry.controller.get().getWindow().isFloating()) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Finishes every activity, as closing the app's task does. */
    public void finishAll() {
        while (!stack.isEmpty()) {
            finish(stack.get(stack.size() - 1), false);
        }
    }

    private void finish(Entry entry, boolean resumeBelow) {
        boolean wasTop = entry == stack.get(stack.size() - 1);
        stack.remove(entry);
        Activity activity = entry.controller.get();
        if (!entry.paused) {
            entry.controller.pause();
        }
        if (!entry.stopped) {
            entry.controller.stop();
        }
        entry.controller.destroy();
        if (wasTop && resumeBelow && !stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (entry.requestCode >= 0) {
                shadowOf(top.controller.get()).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (top.stopped) {
                top.controller.restart();
                top.stopped = false;
            }
            top.controller.resume();
            top.paused = false;
        }
    }

    /** The screen as a user sees it: the activity and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
