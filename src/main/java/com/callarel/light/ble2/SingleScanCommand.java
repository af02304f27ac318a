/*
 * Reaches a set of target lamps for one command, either by connecting each target directly or by
 * connecting lamps that have targets as descendants, and reports progress to a Callback.
 * startCommand rejects the call with reason 8 when a target is still busy, arms a 25 s overall
 * timeout and picks lamps with chooseLamps. It then either calls sendCommand at once or first
 * waits up to 2 s for scan results. sendCommand binds or reuses connections and reports readiness,
 * while onRecvResponse, the device-loss hooks and the timers end the command through finish, which
 * delivers one reason and clears the callback. commandTimer is shared by the 5 s start timeout and
 * the 10 s command timeout, so arming one cancels the other.
 */
package com.callarel.light.ble2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.ConnectionCallback;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SingleScanCommand extends ConnectionManager {
    private static final String logTag = SingleScanCommand.class.getSimpleName();

    private final boolean active = true;
    /**
     * singleTarget is set by the id-array constructor for a single id and cleared by chooseLamps
     * when a reused connection is not a plain direct one; allDirectConnected is recomputed by each
     * chooseLamps call and cleared on any connection loss.
     */
    protected boolean singleTarget, waitAll, allDirectConnected;
    protected long startTime;
    protected Context context;
    /**
     * targetLamps are the lamps the command is for; connectedLamps are candidates already linked
     * when sendCommand ran; pendingLamps is the candidate list built in sendCommand and stays null
     * until then.
     */
    protected ArrayList<LampDevice> targetLamps, connectedLamps, pendingLamps;
    protected Callback callback;

    private Timer commandTimer = null;
    private Timer refreshTimer = null;
    /**
     * Maps each target to whether a scan result has reported it during the start-up wait;
     * scanListener, timeoutRunnable and handler exist only for that wait, and onCancel and onClose
     * remove them.
     */
    HashMap<LampDevice, Boolean> lampReady;
    ConnectionCallback scanListener;
    Runnable timeoutRunnable;
    Handler handler;



    /**
     * Shared setup; targetLamps is filled by the public constructors.
     */
    private SingleScanCommand(Context context, boolean waitAll, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.startTime = System.currentTimeMillis();
        this.connectedLamps = new ArrayList<>();

        this.waitAll = waitAll;
        this.singleTarget = false;
    }

    public SingleScanCommand(Context context, boolean waitAll, LampDevice currentLamp, Callback callback) {
        this(context, waitAll, callback);
        this.targetLamps = new ArrayList<>();
        targetLamps.add(currentLamp);
    }

    public SingleScanCommand(Context context, boolean waitAll, int[] targetIdArray, Callback callback) {
        this(context, waitAll, callback);

        this.targetLamps = new ArrayList<>();
        // A single id of 0xFF selects every known lamp; otherwise each id is a group whose lamps
        // are appended, and exactly one id sets singleTarget. For example {3} gives group 3's
        // lamps with singleTarget true, while {1, 2} gives both groups with singleTarget false.
        // More than five ids is only logged.
        if (targetIdArray.length == 1 && targetIdArray[0] == 0xFF) {
            targetLamps.addAll(LampManager.getInstance().getLamps());
        } else {
            if (targetIdArray.length == 1)
                singleTarget = true;
            for (int targetId : targetIdArray) {
                ArrayList<LampDevice> targetGroup = LampManager.getInstance().getLampsByGroup(targetId);
                targetLamps.addAll(targetGroup);
            }
        }
        if (targetIdArray.length > 5) {
            Log.e(logTag, "MSG_ID_GR_LED_CNTL_REQ limited 5 targets.");
        }
        this.waitAll = waitAll;
    }

    /**
     * Writes mode -1 and status -3 to every target, saving and notifying listeners after each
     * lamp; used when a command ends by timeout or by losing its connections with nothing pending.
     */
    private void markConnectingAsUnknown() {
        Log.d(logTag, "updateConnectingToUnknown()");
        for (LampDevice lamp : targetLamps) {
            Log.d(logTag, "lamp [" + lamp.getAddress() + "] to UNKNOWN");
            lamp.setMode(-1);
            lamp.setStatus(-3);

            LampManager.getInstance().saveLamp(lamp);
            LampManager.getInstance().notifyListener();
        }
    }

    /**
     * Choose candidates lamp to start command.
     *
     * @param lastUpdateThreshold candidate lamp scan and update within threshold
     * @return candidates lamp list
     */
    public ArrayList<LampDevice> chooseLamps(final long lastUpdateThreshold) {
        // Freshness is measured against the last scan end time, not the clock, so a lamp counts as
        // current if it was seen within lastUpdateThreshold before the scan ended.
        int bleState = BleManager.getInstance().getBleState();
        long currentTime = BleManager.getInstance().getScanEndTime();

        ArrayList<LampDevice> listResult = new ArrayList<>();
        ArrayList<LampDevice> listReuseAlreadyConnected = new ArrayList<>();
        ArrayList<LampDevice> listNewConnect = new ArrayList<>();
        ArrayList<LampDevice> listConnectCandidateLamp = new ArrayList<>();
        ArrayList<LampDevice> listNeedDisconnect = new ArrayList<>();

        // Counts connections this selection keeps or opens; it is checked against
        // Settings.maxConcurrentConnect.
        int connceted_count = 0;
        allDirectConnected = true;
        boolean needMoreLamps = true; // This flag tells this class if any lamp is not available.

        /*
         * Find candidate reusable connections
         */
        if (bleState == BluetoothAdapter.STATE_CONNECTED) {
            /*
             * Rank connected lamps by how many target lamps they reach
             */
            ArrayList<Pair<LampDevice, Integer>> lamp_degree_list = new ArrayList<>();
            // Only lamps with a GATT object count as connected; each gets a degree equal to how
            // many targets it has as descendants, and a degree of 0 marks it as a connection to
            // drop. When BLE is not in the connected state this ranking is skipped and
            // needMoreLamps stays true.
            for (LampDevice connectedLamp : LampManager.getInstance().getLamps()) {
                if (connectedLamp.getGatt() != null) {
                    int degree = 0;
                    for (LampDevice targetLamp : targetLamps) {
                        if (connectedLamp.hasDescendant(targetLamp)) {
                            ++degree;
                        }
                    }
                    if (degree > 0) {
                        Pair<LampDevice, Integer> tlamp = new Pair<>(connectedLamp, degree);
                        lamp_degree_list.add(tlamp);
                    } else {
                        listNeedDisconnect.add(connectedLamp);
                    }
                }
            }
            // Sorted by degree, highest first, so the connections reaching the most targets lead
            // the result.
            Collections.sort(lamp_degree_list, new Comparator<Pair<LampDevice, Integer>>() {
                @Override
                public int compare(Pair<LampDevice, Integer> o1, Pair<LampDevice, Integer> o2) {
                    if (o1.second > o2.second) {
                        return -1; // highest value first
                    }

                    if (o1.second < o2.second) {
                        return 1;
                    }

                    return 0;
                }
            });

            int total_degree = 0;
            // Every ranked connection is reused. Example: targets A, B, C and one connected
            // non-target lamp X reaching A and B gives degree 2, clears allDirectConnected and
            // singleTarget, and total_degree 2 < 3 keeps needMoreLamps true.
            for (Pair<LampDevice, Integer> pair : lamp_degree_list) {
                listReuseAlreadyConnected.add(pair.first);
                total_degree += pair.second;
                connceted_count++;
                if (targetLamps.contains(pair.first)) {
                    /*
                     * A reused connection only counts as direct if it is a target itself
                     * and reaches no other target.
                     */
                    if (pair.second > 1) {
                        allDirectConnected = false;
                        singleTarget = false;
                    }
                } else {
                    allDirectConnected = false;
                    singleTarget = false;
                }
            }
            // Some target lamps are not reached through existing connections yet
            needMoreLamps = total_degree < targetLamps.size();
        }

        /*
         * Find the new direct connections
         */
        if (needMoreLamps) {
            // Direct connections are tried only when all targets fit under the limit. A target
            // qualifies if it already has a GATT object, or if it is not connecting, was seen
            // within the threshold and has RSSI at least Settings.minRssi; any failing target
            // restores needMoreLamps. Reaching the limit stops the loop, leaving later targets
            // unexamined.
            if (targetLamps.size() <= Settings.maxConcurrentConnect) {
                needMoreLamps = false;
                for (LampDevice lamp : targetLamps) {
                    if (!listReuseAlreadyConnected.contains(lamp)) {
                        if (lamp.getGatt() != null
                                || (!lamp.isConnecting()
                                && lamp.getLastUpdateTime() + lastUpdateThreshold >= currentTime
                                && lamp.getRssi() >= Settings.minRssi)) {
                            listNewConnect.add(lamp);
                            connceted_count++;
                            if (connceted_count >= Settings.maxConcurrentConnect) {
                                break;
                            }
                        } else {
                            if (!listReuseAlreadyConnected.contains(lamp)) {
                                needMoreLamps = true;
                            }
                            allDirectConnected = false;
                        }
                    }
                }
            } else {
                // Too many targets to connect each one, so the indirect search below must run.
                needMoreLamps = true;
                allDirectConnected = false;
            }
        }

        /*
         * Find indirect connections
         */
        if (connceted_count < Settings.maxConcurrentConnect && needMoreLamps) {
            // Every known lamp not yet chosen becomes a candidate, strongest RSSI first.
            for (LampDevice lamp : LampManager.getInstance().getLamps()) {
                if (!listReuseAlreadyConnected.contains(lamp) && !listNewConnect.contains(lamp))
                    listConnectCandidateLamp.add(lamp);
            }

            Collections.sort(listConnectCandidateLamp, new Comparator<LampDevice>() {
                @Override
                public int compare(LampDevice o1, LampDevice o2) {
                    if (o1.getRssi() > o2.getRssi()) {
                        return -1; // highest value first
                    }

                    if (o1.getRssi() < o2.getRssi()) {
                        return 1;
                    }

                    return 0;
                }
            });

            for (LampDevice candidateLamp : listConnectCandidateLamp) {
                // A connected lamp that reaches no target is kept as a reused connection instead
                // of being dropped.
                if (listNeedDisconnect.contains(candidateLamp)) {
                    listNeedDisconnect.remove(candidateLamp);
                    listReuseAlreadyConnected.add(candidateLamp);
                    connceted_count++;
                    if (connceted_count >= Settings.maxConcurrentConnect) {
                        break;
                    }
                } else if (candidateLamp.getGatt() != null
                        ||
                        (!candidateLamp.isConnecting()
                                && candidateLamp.getLastUpdateTime() + lastUpdateThreshold > currentTime
                                && candidateLamp.getRssi() > Settings.minRssi)) {
                    // New indirect connections need a scan strictly newer than the threshold and
                    // RSSI strictly above Settings.minRssi, so a lamp at exactly minRssi passes
                    // the direct test above but not this one.
                    listNewConnect.add(candidateLamp);
                    connceted_count++;
                    if (connceted_count >= Settings.maxConcurrentConnect) {
                        break;
                    }
                }
            }
        }

        /*
         * Disconnect unnecessary connection
         */
        if (listNeedDisconnect.size() > 0) {
            // Unused connections beyond the remaining slots are disconnected from the front of the
            // list. Example: limit 4, 3 chosen and 3 unused gives remainCount 1, so two are
            // disconnected; with 4 chosen, remainCount 0 disconnects all of them.
            int remainCount = Settings.maxConcurrentConnect - connceted_count;
            Log.d(logTag, "listNeedDisconnect.size() " + listNeedDisconnect.size() + " remainCount " + remainCount);

            while (listNeedDisconnect.size() > remainCount) {
                LampDevice disconnectLamp = listNeedDisconnect.remove(0);
                disconnectLamp.disconnect();
            }
        }

        // Reused connections come before new ones; an empty result is only logged here, and
        // sendCommand ends the command with reason 7 on it.
        listResult.addAll(listReuseAlreadyConnected);
        listResult.addAll(listNewConnect);
        for (LampDevice lamp : listReuseAlreadyConnected) {
            Log.i(logTag, "listReuseAlreadyConnected [" + lamp.getAddress() + "]");
        }
        for (LampDevice lamp : listNewConnect) {
            Log.i(logTag, "listNewConnect [" + lamp.getAddress() + "]");
        }

        /*
         * If no lamp connectable, print error log.
         */
        if (listResult.size() == 0) {
            Log.d(logTag, "listResult.size() == 0 currentTime " + currentTime + " MIN_RSSI " + Settings.minRssi);
            for (int i = 0; i < LampManager.getInstance().getLampCount(); ++i) {
                LampDevice lamp = LampManager.getInstance().getLamp(i);
                Log.d(logTag, "[" + lamp.getAddress() + "] mGatt " + lamp.getGatt() + " ready " + lamp.isConnecting()
                        + " scan time " + (BleManager.getInstance().getScanEndTime() - lamp.getLastUpdateTime())
                        + " rssi " + lamp.getRssi()
                        + " parent " + lamp.getParent());
                lamp.logTree(0);
            }
        }

        return listResult;
    }

    /**
     * Stop this command and its timers.
     * If listener exists, call result callback.
     */
    public void finish(final int code) {
        // Cancels both timers and reports the reason only if the callback is still set, then
        // clears it, so repeated finishes deliver one result.
        Log.i(logTag, "onResult() reason " + code + " mCallback " + callback);

        stop();

        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer.purge();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        if (callback != null) {
            callback.onFinished(code);
            callback = null;
        }
    }

    /**
     * A connection lost during the command goes through the same path as a failed one.
     */
    @Override
    public void onDeviceLost(LampDevice lamp) {
        // The first loss while allDirectConnected is true clears it and re-reports every connected
        // lamp through onLampReady with false.
        if (allDirectConnected) {
            // A lost connection means the lamps are no longer all directly connected
            allDirectConnected = false;

            if (callback != null) {
                for (LampDevice lampDevice : connectedLamps)
                    callback.onLampReady(lampDevice, allDirectConnected);
            }
        }

        // With no pending lamps the targets are marked by markConnectingAsUnknown and the command
        // ends with reason 1; otherwise only a lost lamp found in pendingLamps is bound again, and
        // others are ignored. pendingLamps must have been set by sendCommand before this runs.
        if (callback != null) {
            if (pendingLamps.size() == 0) {
                markConnectingAsUnknown();
                finish(1);
            } else {
                if (pendingLamps.contains(lamp)) {
                    Log.e(logTag, "onDisconnect() retry");
                    bindLamp(lamp);
                }
            }
        }
    }

    /**
     * Same handling as onDeviceLost.
     */
    @Override
    public void onDeviceDisconnected(LampDevice lamp) {
        // Mirrors onDeviceLost, including the retry of pending lamps through bindLamp.
        if (allDirectConnected) {
            // A connection error means the lamps are no longer all directly connected
            allDirectConnected = false;

            if (callback != null) {
                for (LampDevice lampDevice : connectedLamps)
                    callback.onLampReady(lampDevice, allDirectConnected);
            }
        }

        if (callback != null) {
            if (pendingLamps.size() == 0) {
                markConnectingAsUnknown();
                finish(1);
            } else {
                if (pendingLamps.contains(lamp)) {
                    Log.e(logTag, "onConnectError() retry");
                    bindLamp(lamp);
                }
            }
        }
    }

    public void onRecvResponse(LampDevice rootLamp, LampDevice realTarget, byte[] data) {
        Log.d(logTag, "onRecvResponse() lamp [" + rootLamp.getAddress() + "] mCallback " + callback);
        // A true return from onResponse ends the command with reason 0 before cleanup. Every
        // connected lamp is then set to disconnect after 10 s, and with one target and several
        // connections, all but the one the response came through are disconnected at once.
        if (callback != null) {
            if (callback.onResponse(rootLamp, realTarget, data)) {
                finish(0);

                for (LampDevice lampDevice : connectedLamps)
                    lampDevice.scheduleDisconnect(10*1000);

                if (targetLamps.size() == 1 && connectedLamps.size() > 1) {
                    for (LampDevice _lamp : connectedLamps) {
                        if (!_lamp.equals(rootLamp)) {
                            _lamp.disconnect();
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the current allDirectConnected value, so lamps reported before and after a connection
     * loss can carry different flags.
     */
    public void onServiceReady(LampDevice lamp) {
        Log.d(logTag, "onServiceReady() mCallback " + callback);
        if (callback != null) {
            callback.onLampReady(lamp, allDirectConnected);
        }
    }

    public void sendCommand(ArrayList<LampDevice> candidateLamps) {
        Log.i(logTag, "startCommand2()");

        // Scanning is stopped before connecting, and pendingLamps is rebuilt on each call.
        BleManager.getInstance().scanLeDevice(false);

        pendingLamps = new ArrayList<>();
        pendingLamps.addAll(candidateLamps);

        // No candidates: each target gets mode -1 and the command ends with reason 7.
        if (pendingLamps.size() == 0) {
            for (LampDevice _lamp : targetLamps) {
                _lamp.setMode(-1);
            }
            finish(7);

        } else {

            // Targets get status -2 and are saved before any connection work.
            for (LampDevice _lamp : targetLamps) {
                _lamp.setStatus(-2);
                LampManager.getInstance().saveLamp(_lamp);
            }

            for (LampDevice lamp : pendingLamps) {
                // A candidate with a GATT object that reports isConnecting is taken as connected
                // and its connect timeout stamped with the current time; any other is bound with a
                // new protocol handler. Every candidate takes this object as its connection state.
                if (lamp.getGatt() == null || !lamp.isConnecting()) {
                    bindLamp(lamp);
                } else {
                    connectedLamps.add(lamp);
                    lamp.setConnectTimeout(System.currentTimeMillis());
                }
                lamp.setConnectionState(this);

            }

            if (callback != null) {
                // Without waitAll, state info goes only to lamps already in connectedLamps: their
                // own group and sub id when all are direct, the single target's ids when there is
                // one target, else 0xff for both. Example: target A reached through X sends X the
                // group and sub id of A.
                if (!waitAll) {
                    for (LampDevice lampDevice : connectedLamps) {

                        if (isAllDirectConnected()) {
                            BleManager.getInstance().sendStateInfo(lampDevice, lampDevice.getGroupId(), lampDevice.getSubId(), null);

                        } else if (targetLamps.size() == 1) {
                            BleManager.getInstance().sendStateInfo(lampDevice, targetLamps.get(0).getGroupId(), targetLamps.get(0).getSubId(), null);
                        } else {
                            BleManager.getInstance().sendStateInfo(lampDevice, 0xff, 0xff, null);
                        }
                    }

                } else {
                    // With waitAll, if every target is connecting the 10 s command timeout is
                    // armed and the whole list reported; otherwise allLampsReady has already armed
                    // the 5 s start timeout and each connected lamp is reported singly.
                    if (allLampsReady()) {
                        scheduleCommandTimeout();

                        callback.onLampsReady(connectedLamps, allDirectConnected);
                    } else if (waitAll) {
                        for (LampDevice _lamp : connectedLamps) {
                            callback.onLampReady(_lamp, allDirectConnected);
                        }
                    }
                }
            }
        }
    }


    /**
     * Reports the whole connected list with the current allDirectConnected flag.
     */
    public void notifyAllReady() {
        Log.d(logTag, "onAllServiceReadyOrTimeout() mCallback " + callback);
        if (callback != null) {
            callback.onLampsReady(connectedLamps, allDirectConnected);
        }
    }

    /**
     * Each call registers a new LightProtocolHandler, which is how the retries in the loss hooks
     * bind a lamp again.
     */
    private void bindLamp(LampDevice lamp) {
        lamp.register(new LightProtocolHandler(lamp));
    }


    /**
     * True once finish, onCancel, onClose or a rejection with reason 8 has cleared the callback.
     */
    @Override
    public boolean isFinished() {
        return callback == null;
    }

    public boolean isWaitAll() {
        return waitAll;
    }

    public boolean isAllDirectConnected() {
        return allDirectConnected;
    }

    public interface Callback {
        /**
         * Command receive response. call this when one response received.
         *
         * @param rootLamp lamp the response came through
         * @param realTarget lamp the response is for
         * @param response command response
         * @return true if finished. false if not finished.
         */
        boolean onResponse(LampDevice rootLamp, LampDevice realTarget, byte[] response);

        /**
         * Call when lamp service ready to send.
         *
         * @param lamp ready lamp
         */
        void onLampReady(LampDevice lamp, boolean allDirectConnected);

        /**
         * Call when all lamps service ready to send.
         *
         * @param lamps ready lamps
         */
        void onLampsReady(ArrayList<LampDevice> lamps, boolean allDirectConnected);

        /**
         * Command is finished.
         *
         * @param reason optional reason. 0 for success, non-0 is failed.
         */
        void onFinished(int reason);
    }


    @Override
    public void onCancel() {
        // The callback is cleared first, so a cancel never delivers onFinished.
        this.callback = null;
        // Besides the teardown shared with onClose, every connected lamp is disconnected,
        // BleManager's task queue is stopped, all its connections are closed and each target gets
        // status -3.
        stop();
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer.purge();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        if (handler != null && timeoutRunnable != null)
            this.handler.removeCallbacks(this.timeoutRunnable);
        if (scanListener != null) {
            BleManager.getInstance().removeObserver(scanListener);
        }
        for (LampDevice lamp : this.connectedLamps) {
            lamp.disconnect();
        }

        BleManager.getInstance().stopTaskQueue();
        BleManager.getInstance().closeAllConnections();
        for (LampDevice _lamp : this.targetLamps)
            _lamp.setStatus(-3);
    }

    /**
     * Same teardown as onCancel, but connections stay open and target status is not touched.
     */
    @Override
    public void onClose() {

        this.callback = null;
        stop();
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer.purge();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        // Removing the pending timeout and observer keeps a start-up wait from calling sendCommand
        // after the command is closed.
        if (handler != null && timeoutRunnable != null)
            this.handler.removeCallbacks(this.timeoutRunnable);
        if (scanListener != null) {
            BleManager.getInstance().removeObserver(scanListener);
        }

    }


    /**
     * Run by both the 25 s refreshTimer and the 10 s commandTimer; the first to fire ends the
     * command, and a later one still marks the targets but reports no second reason.
     */
    private class CommandTimeoutTask extends TimerTask {
        // Marks the target lamps unknown and ends the command with a timeout
        @Override
        public void run() {
            markConnectingAsUnknown();
            finish(3);
        }
    }

    /**
     * Arms the 25 s overall limit on refreshTimer, replacing any earlier one; it is independent of
     * commandTimer.
     */
    public void scheduleCompleteTimeout() {
        Log.d(logTag, "refreshCompleteTimeout()");
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new CommandTimeoutTask(), 25 * 1000);
    }


    /**
     * Uses commandTimer, so arming it cancels a pending start timeout.
     */
    public void scheduleCommandTimeout() {
        Log.d(logTag, "refreshCommandTimeout()");
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer.purge();
        }
        commandTimer = new Timer();
        commandTimer.schedule(new CommandTimeoutTask(), 10 * 1000);
    }


    /**
     * Runs 5 s after the last scheduleStartTimeout. Without waitAll it reports the connected lamps
     * as ready anyway, and in both modes it then arms the 10 s command timeout, so up to 15 s pass
     * from the last start-timeout arming.
     */
    private class StartTimeoutTask extends TimerTask {


        @Override
        public void run() {
            if (!waitAll && callback!=null) {
                callback.onLampsReady(connectedLamps, allDirectConnected);
            }

            scheduleCommandTimeout();

        }
    }

    /**
     * Every call moves the deadline 5 s out and cancels a pending command timeout, since both
     * share commandTimer.
     */
    public void scheduleStartTimeout() {
        Log.d(logTag, "startCommandTimeout()");
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer.purge();
        }
        commandTimer = new Timer();
        commandTimer.schedule(new StartTimeoutTask(), 5000);
    }

    /**
     * Checks targets, not connected lamps: the first target that is not connecting arms the start
     * timeout as a side effect and returns false. Null or empty targets count as ready.
     */
    public boolean allLampsReady() {
        if (this.targetLamps == null || this.targetLamps.isEmpty()) {
            return true;
        }

        for (LampDevice lamp : this.targetLamps) {
            if (!lamp.isConnecting()) {
                scheduleStartTimeout();
                return false;
            }
        }

        return true;
    }

    /**
     * Notify a lamp to set time and start command if notified all lamps
     *
     * @return true all lamps notified
     */
    public boolean connectNextLamp() {
        // Sends the current time to at most one target per call, routed through its root, marks it
        // notified and re-arms the start timeout. Targets that are not connecting are skipped.
        // Example: with A connecting and notified and B connecting and not, the first call
        // notifies B and returns false, and the next returns true.
        if (this.targetLamps == null || this.targetLamps.isEmpty()) {
            return true;
        }
        boolean flg = true;
        for (LampDevice lamp : this.targetLamps) {
            if (lamp.isConnecting() && !lamp.isNotified()) {

                flg = false;
                scheduleStartTimeout();
                BleManager.getInstance().sendSetCurrentTime(lamp.getRoot(), lamp, null);
                lamp.setNotified(true);
                break;
            }
        }
        return flg;
    }


    public void startCommand() {
        Log.i(logTag, "startCommand()");

        synchronized (SingleScanCommand.this) {
            // The conflict check runs only when isRunning() is true: any target whose connection
            // state is unfinished refuses this command with reason 8 and nothing starts; otherwise
            // every target's old state is closed.
            if (isRunning()) {
                boolean allStatesFinished = true;
                for (LampDevice lamp : targetLamps) {
                    if (!(lamp.getConnectionState() == null || lamp.getConnectionState().isFinished())) {
                        allStatesFinished = false;
                    }
                }
                if (!allStatesFinished) {
                    Log.i(logTag, "startCommand() running command exist");
                    if (callback != null) {
                        callback.onFinished(8);
                        callback = null;
                    }
                    return;
                } else {
                    for (LampDevice lamp : targetLamps) {
                        if (lamp.getConnectionState() != null) {
                            lamp.getConnectionState().onClose();
                        }
                    }
                }
            }

            start();
        }

        // The 25 s overall limit starts before lamp selection, so the scan wait below counts
        // against it.
        scheduleCompleteTimeout();
        long currentTime = System.currentTimeMillis();
        long scanStartTime = BleManager.getInstance().getScanStartTime();
        // Example: a scan started 500 ms ago gives scanPeriod 500, which forces the wait branch
        // below.
        long scanPeriod = currentTime - scanStartTime;

        // Choose candidates lamp
        ArrayList<LampDevice> listConnectCandidateLamp = chooseLamps(5000);
        // The first selection accepts scans up to 5 s old; after the wait, chooseLamps runs again
        // with a 2 s threshold.
        long scanEndTime = BleManager.getInstance().getScanEndTime();

        boolean other_not_ready = false;

        // When BLE is not in the connected state, a candidate last seen more than 2 s before the
        // scan ended sets other_not_ready and forces the wait.
        if (BleManager.getInstance().getBleState() != BluetoothAdapter.STATE_CONNECTED) {
            for (LampDevice _lamp : listConnectCandidateLamp) {
                long update_period = scanEndTime - _lamp.getLastUpdateTime();
                if (update_period > 2000) {
                    other_not_ready = true;
                    break;
                }
            }
        }

        // Direct connections to all targets skip the wait entirely.
        if (allDirectConnected && listConnectCandidateLamp.size() > 0) {
            Log.d(logTag, "mAllDirectConnected and listConnectCandidateLamp.size() = " + listConnectCandidateLamp.size());
            sendCommand(listConnectCandidateLamp);
        } else if (listConnectCandidateLamp.size() == 0 || scanPeriod < 2000 || other_not_ready) {

            // Every target lamp must be seen, or the wait must time out, before the command is sent.
            lampReady = new HashMap<>();

            // Each target starts unseen.
            for (LampDevice _lamp : targetLamps)
                lampReady.put(_lamp, false);

            Log.d(logTag, "Lamp not found wait 2000 millisecond");

            // The wait tops the scan up to 2 s: scanPeriod 500 gives 1500 ms, while a scan already
            // 2 s or longer waits the full 2000 ms.
            long times = 2000;

            if (scanPeriod < 2000) {
                times = 2000 - scanPeriod;
            }

            // Handler() binds to the calling thread's Looper, so startCommand needs a thread that
            // has one, and timeoutRunnable runs there.
            handler = new Handler();
            scanListener = new ConnectionCallback() {
                @Override
                public void onResult(boolean success, LampDevice lamp) {

                    // Every result marks its lamp seen, whatever success says; a non-target lamp
                    // is added as seen and never blocks completion.
                    lampReady.put(lamp, true);
                    // Check whether every target lamp has been seen
                    boolean result = true;
                    for (LampDevice _lamp : lampReady.keySet()) {
                        if (!lampReady.get(_lamp))
                            result = false;
                    }

                    // Once all targets are seen, the timeout and observer are removed before
                    // selecting again with a 2 s threshold and sending.
                    if (result) {
                        handler.removeCallbacks(timeoutRunnable);
                        BleManager.getInstance().removeObserver(scanListener);

                        // send command

                        ArrayList<LampDevice> listTemp = chooseLamps(2000);
                        sendCommand(listTemp);
                    }
                }
            };
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // On timeout the command goes out with whatever lamps the fresh selection
                    // finds; an empty selection ends it with reason 7.
                    BleManager.getInstance().removeObserver(scanListener);
                    ArrayList<LampDevice> listTemp = chooseLamps(2000);
                    sendCommand(listTemp);

                }
            };
            // Scanning is restarted, and the observer is added before the delay is posted.
            BleManager.getInstance().scanLeDevice(false);
            BleManager.getInstance().scanLeDevice(true);
            BleManager.getInstance().addObserver(scanListener);

            handler.postDelayed(timeoutRunnable, times);
        } else {
            // Candidates exist and the scan is recent enough, so the command is sent at once.
            sendCommand(listConnectCandidateLamp);
        }

    }


}
