/*
 * Drives one command on a single lamp. startCommand either refuses the call with reason 8 or sets
 * this object as the lamp's connection state. When it proceeds, it arms a 10 s timeout and either
 * registers a protocol handler or reuses an existing link. The Callback then receives onConnected,
 * responses and one onFinished. The Callback reference also serves as the finished flag, because
 * every path that ends the command clears it.
 */
package com.callarel.light.ble2;

import android.util.Log;

import com.callarel.light.ble.BleManager;
import com.callarel.light.lamp.LampDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one command against a single lamp. It ends with reason 1 when the connection is lost or
 * fails and with reason 3 after 10 s.
 */
public class SingleLampCommand extends ConnectionManager {
    private static final String logTag = SingleLampCommand.class.getSimpleName();

    private final boolean active = true;

    private LampDevice lamp;
    private SingleLampCommand.Callback callback;
    /**
     * Holds the pending timeout; scheduleCompleteTimeout and cancelTimer touch it under this
     * object's monitor.
     */
    private Timer completeTimer = null;

    public SingleLampCommand(LampDevice lamp, SingleLampCommand.Callback callback) {
        this.lamp = lamp;
        this.callback = callback;
    }

    /**
     * Stops and cancels the timeout before reporting; because the callback is cleared, a repeated
     * call only stops again.
     */
    public synchronized void onFinished(int reason) {
        stop();
        cancelTimer();

        if (callback != null) {
            Log.i(logTag, "onResult() reason " + reason);
            callback.onFinished(reason);
            callback = null;
        }
    }

    @Override
    public void onDeviceLost(LampDevice lamp) {

        onFinished(1);
    }

    @Override
    public void onDeviceDisconnected(LampDevice lamp) {
        onFinished(1);
    }

    /**
     * A true return from onResponse ends the command without onFinished: the cleared callback
     * makes isFinished true, and the cancelled timer keeps reason 3 from firing.
     */
    public void onRecvResponse(byte[] data) {

        if (callback != null) {
            if (callback.onResponse(data)) {

                callback=null;
                cancelTimer();

            }
        }

    }

    @Override
    public void onCancel() {
        // Ends without reporting any reason and drops the lamp's connection.
        stop();
        cancelTimer();

        this.callback = null;
        lamp.disconnect();
    }

    @Override
    public void onClose() {
        // stop() runs only when getInstance() returns this object; the timer and callback are
        // cleared in every case.
        if(getInstance()==this){
            stop();
        }
        cancelTimer();
        this.callback=null;
    }

    @Override
    public boolean isFinished() {
        return callback == null;
    }

    public void notifyConnected() {
        if (this.callback != null) {
            this.callback.onConnected();
        }
    }

    public void startCommand() {
        synchronized (SingleLampCommand.this) {
            // When isRunning() is true and the lamp's connection state is absent or unfinished,
            // the command is refused with reason 8 and nothing starts; a finished state is closed
            // instead.
            if (isRunning()) {
                if (lamp.getConnectionState() == null || !lamp.getConnectionState().isFinished()) {
                    Log.i(logTag, "startCommand() running command exist");
                    if (callback != null) {
                        callback.onFinished(8);
                        callback = null;
                    }
                    return;
                } else {
                    lamp.getConnectionState().onClose();
                }
            }
            start();
        }
        scheduleCompleteTimeout();
        lamp.setConnectionState(this);

        // Without a connection, a protocol handler is registered. An existing connection is
        // reused, closes after 10 s, and triggers onConnected() at once if its service is ready.
        if (BleManager.getInstance().getConnection(lamp.getAddress()) == null) {

            lamp.register(new LightProtocolHandler(lamp));
        } else {
            lamp.scheduleDisconnect(10000L);

            if (BleManager.getInstance().isServiceReady(lamp.getAddress()) && callback!=null) {

                callback.onConnected();
            }
        }
    }

    public static interface Callback {
        public boolean onResponse(byte[] response);

        public void onFinished(int reason);

        public void onConnected();
    }

    private class CompleteTimeoutTask extends TimerTask {
        // Ends the command with a timeout
        @Override
        public void run() {
            Log.d(logTag, "CompleteTimerTask()");
            onFinished(3);
        }
    }

    /**
     * Cancels any earlier timer first, so each call restarts the 10 s window and only one timeout
     * is pending.
     */
    public void scheduleCompleteTimeout() {
        Log.d(logTag, "refreshCompleteTimeout()");

        cancelTimer();

        synchronized (SingleLampCommand.this) {

            this.completeTimer = new Timer();

            this.completeTimer.schedule(new CompleteTimeoutTask(), 10000);

        }
    }
    public void cancelTimer(){
        synchronized (SingleLampCommand.this) {
            if(completeTimer!=null) {
                completeTimer.cancel();
                completeTimer.purge();
            }
        }
    }


}
