/*
 * Keeps one active connection manager in static fields. start() registers the instance, sets the
 * shared running flag and arms a one-second timer whose task clears that flag; stop() clears the
 * instance and the flag and cancels the timer. Subclasses supply the callbacks the protocol
 * handler calls when a connection is cancelled, fails or is lost.
 */
package com.callarel.light.ble2;

import android.text.format.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

import com.callarel.light.lamp.LampDevice;

public abstract class ConnectionManager {
    /**
     * These three fields are static, so every subclass shares them, and starting a second manager
     * replaces the first as the registered instance.
     */
    private static boolean running = false;
    private static Timer              timer = null;
    private static ConnectionManager instance = null;

    private boolean keepAlive = false;

    public abstract void onCancel();
    public abstract void onClose();
    public abstract void onDeviceLost(LampDevice device);
    public abstract void onDeviceDisconnected(LampDevice device);
    public abstract boolean isFinished();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
    }

    /**
     * The old timer is cancelled first, so at most one timeout is ever pending; calling start()
     * again within the second restarts the one-second window.
     */
    public void startTimer() {
        if (null != timer) {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();
        timer.schedule(
                new TimeoutTask(),
                1 * DateUtils.SECOND_IN_MILLIS);
    }

    public synchronized void stop() {
        instance = null;
        running  = false;

        if (null != timer) {
            timer.cancel();
            timer.purge();
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        instance = this;
        running  = true;

        startTimer();
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Runs once, one second after startTimer(), so isRunning() reports false from then on unless
     * start() is called again.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            running = false;
            if (null != timer) {
                timer.cancel();
                timer.purge();
            }
        }
    }
}
