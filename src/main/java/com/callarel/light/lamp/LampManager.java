/*
 * Keeps one process-wide list of LampDevice objects, loaded from LampAlarmDao when getInstance
 * first builds the singleton, and answers lookups against it by index, by group and sub id, or by
 * address. saveLamp, removeLamp and clearLamps change the list and the DAO together, so memory and
 * storage stay in step. refreshAll runs a SingleScanCommand that sends a state request to each
 * lamp the scan reports ready and tracks which known lamps have answered. applyToLamps runs
 * sendInit on a list of lamps one after another through a chain of SequentialCallback objects.
 * setContext must be called before refreshAll.
 */
package com.callarel.light.lamp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.SingleScanCommand;
import com.callarel.light.storage.LampAlarmDao;

import java.util.ArrayList;

public class LampManager {
    private static final String TAG = LampManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; building it reads every lamp from LampAlarmDao, so the first
     * getInstance call does storage work.
     */
    private static LampManager instance = null;
    private final boolean initialized = Boolean.TRUE;
    /**
     * The managed list: lookups scan it in order, getLamps hands out this same list, and the
     * mutators keep it matching LampAlarmDao.
     */
    private ArrayList<LampDevice> lamps;
    /**
     * Only refreshAll uses it, to build the scan command.
     */
    private Context context;

    private Listener listener;

    private LampManager() {
        Log.d(TAG, "LampManager");

        lamps = LampAlarmDao.getAllLamps();
        for (LampDevice lamp : lamps) {
            // The labels here print intensity as Type and the order id as Order.
            Log.d(TAG, "Lamp [" + lamp.getAddress() + "] Type " + lamp.getIntensity() + " GroupId " + lamp.getGroupId() + " DevId " + lamp.getSubId() + " Order " + lamp.getOrderId());
        }
    }

    public static LampManager getInstance() {
        if (instance == null) {
            instance = new LampManager();
        }
        return instance;
    }

    /**
     * Throws IndexOutOfBoundsException for idx outside 0 to getLampCount() - 1.
     */
    public LampDevice getLamp(int idx) {
        return lamps.get(idx);
    }

    /**
     * Returns the first lamp whose group id and sub id both match, or null when none does.
     */
    public LampDevice findLamp(int gid, int did) {
        for (LampDevice lmp : lamps) {
            if (lmp.getGroupId() == gid && lmp.getSubId() == did) {
                return lmp;
            }
        }
        return null;
    }

    /**
     * Matches by address with equals; a null id returns null without scanning.
     */
    public LampDevice findLampById(String deviceId) {
        if (deviceId != null) {
            for (LampDevice lmp : lamps) {
                if (deviceId.equals(lmp.getAddress())) {
                    return lmp;
                }
            }
        }
        return null;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void refreshAll(final ErrorListener listener) {
        int[] levels = new int[1];
        levels[0] = 255;
        // A copy of the known lamps, so onResponse can drop answered lamps without touching the
        // managed list.
        final ArrayList<LampDevice> remain = new ArrayList<>();
        remain.addAll(LampManager.getInstance().getLamps());

        new SingleScanCommand(context, true, levels, new SingleScanCommand.Callback() {

            @Override
            public void onLampReady(LampDevice lamp, boolean finished) {
                BleManager.getInstance().sendStateInfo(lamp, 0xff, 0xff, null);
            }

            @Override
            public void onLampsReady(ArrayList<LampDevice> lamps, boolean finished) {
                for (LampDevice lamp : lamps) {
                    BleManager.getInstance().sendStateInfo(lamp, 0xff, 0xff, null);
                }
            }

            // A matched known lamp counts as answered unless its status is -2. The result is true
            // once every known lamp has answered; with no known lamps it is true on the first
            // response.
            @Override
            public boolean onResponse(LampDevice lamp, LampDevice mine, byte[] pdu) {
                if (mine != null && mine.getStatus() != -2) {
                    remain.remove(mine);
                }
                return remain.isEmpty();
            }

            // listener here is the refreshAll parameter, which shadows the field set by
            // setListener; the scan's result code goes to it unchanged.
            @Override
            public void onFinished(int result) {
                if (listener != null) {
                    listener.onError(result);
                }
            }
        }).startCommand();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The first lamp's sendInit starts at once with a callback that moves on to index 1, and each
     * callback schedules the next lamp. An empty list sends nothing and never calls listener.
     */
    public void applyToLamps(ArrayList<LampDevice> targets, ErrorListener listener) {
        if (targets.size() > 0) {
            targets.get(0).sendInit(new SequentialCallback(targets, 1, new ArrayList<Integer>(), listener));
        }
    }

    public boolean hasLamp(LampDevice lampDevice) {
        return lamps.contains(lampDevice);
    }

    public int getLampCount() {
        return lamps.size();
    }

    /**
     * Highest sub id in group gid, or -1 when the group has no lamps; for sub ids 0, 3 and 2 in
     * that group it returns 3.
     */
    public int getMaxDevId(int gid) {
        int maxId = -1;
        for (LampDevice lmp : lamps) {
            maxId = (lmp.getGroupId() == gid && lmp.getSubId() > maxId) ? lmp.getSubId() : maxId;
        }
        return maxId;
    }

    /**
     * When an equal lamp is already managed, its fields are copied onto the stored object, so
     * references to it elsewhere see the new values, and the DAO row is updated from the passed
     * lamp. Otherwise the passed lamp itself is added and inserted.
     */
    public void saveLamp(LampDevice lamp) {
        if (lamps.contains(lamp)) {
            for (LampDevice lmp : lamps) {
                if (lmp.equals(lamp)) {
                    lmp.setLabel(lamp.getLabel());
                    lmp.setIntensity(lamp.getIntensity());
                    lmp.setBrightness(lamp.getBrightness());
                    if (lmp.getGroupId() != lamp.getGroupId()) {
                        lmp.setGroupId(lamp.getGroupId());
                    }
                    lmp.setSubId(lamp.getSubId());
                    lmp.setMaster(lamp.isMaster());
                    lmp.setAlarmOn(lamp.isAlarmOn());
                    lmp.setTimerActive(lamp.isTimerActive());
                    lmp.setLevel(lamp.getLevel());
                    lmp.setAlarmRepeat(lamp.getAlarmRepeat());
                    lmp.setAlarmTime(lamp.getAlarmTime());
                    lmp.setAlarmDuration(lamp.getAlarmDuration());
                    lmp.setTimerTime(lamp.getTimerTime());
                    lmp.setOrderId(lamp.getOrderId());

                    Log.d(TAG, "putLamp setOnOffState[" + lamp.getMode() + "]");
                    lmp.setMode(lamp.getMode());
                    // The data version is taken from getTemperature.
                    lmp.setDataVersion(lamp.getTemperature());
                    lmp.setNotiOnOff(lamp.getNotiOnOff());
                    lmp.setNotiVib(lamp.getNotiVib());
                    lmp.setExtraInfo(lamp.getExtraInfo());
                }
            }
            LampAlarmDao.updateLamp(lamp);
        } else {
            lamps.add(lamp);
            LampAlarmDao.insertLamp(lamp);
        }
    }

    /**
     * Returns a new list of the same lamp objects: changes to a lamp are shared, adding or
     * removing entries is not.
     */
    public ArrayList<LampDevice> getLampsByGroup(int gid) {
        ArrayList<LampDevice> list = new ArrayList<>();
        for (LampDevice lmp : lamps) {
            if (gid == lmp.getGroupId()) {
                list.add(lmp);
            }
        }
        return list;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Removes the first equal entry from memory and deletes the lamp from storage even if it was
     * not in the list.
     */
    public void removeLamp(LampDevice device) {
        lamps.remove(device);
        LampAlarmDao.deleteLamp(device);
    }

    public ArrayList<LampDevice> getLamps() {
        return lamps;
    }

    public void clearLamps() {
        lamps.clear();
        LampAlarmDao.deleteAllLamps();
    }

    /**
     * Returns 1 as soon as any lamp has mode 1, else 0 if some lamp has mode 0, else -1, which
     * also covers an empty list. Modes [0, 2, 1] give 1, [2, 0] give 0, [2] gives -1.
     */
    public int getPowerState() {
        int res = -1;
        for (LampDevice lmp : lamps) {
            if (lmp.getMode() == 1) {
                res = 1;
                break;
            } else if (lmp.getMode() == 0) {
                res = 0;
            }
        }
        return res;
    }

    public interface Listener {
        void onFinished();
    }

    /**
     * One link in the applyToLamps chain, holding the targets, the index of the next lamp, the
     * shared results and the final listener; its lamps field shadows the manager's list.
     */
    public class SequentialCallback implements ErrorListener {

        ArrayList<LampDevice> lamps;
        int index;
        ArrayList<Integer> results;
        ErrorListener callback;

        public SequentialCallback(ArrayList<LampDevice> lamps, int startIndex, ArrayList<Integer> results, ErrorListener callback) {
            this.lamps = lamps;
            this.index = startIndex;
            this.results = results;
            this.callback = callback;
        }

        /**
         * Runs when one lamp's sendInit ends. The code is appended to results; if no lamps remain,
         * the first non-zero code in list order is reported, or 0. Otherwise the next lamp starts
         * 10 ms later with index + 1. For targets [A, B]: A ends with 0, results [0], index 1 < 2
         * so B starts; B ends with 5, results [0, 5], index 2, so 5 is reported.
         */
        @Override
        public void onError(int errorCode) {
            results.add(errorCode);
            if (lamps.size() <= index) {
                for (Integer code : results) {
                    if (code != 0) {
                        callback.onError(code);
                        return;
                    }
                }
                callback.onError(0);
            } else {
                // The main-looper Handler makes the next sendInit run on the main thread, whatever
                // thread reported this result.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LampDevice lamp = lamps.get(index);
                        lamp.sendInit(new SequentialCallback(lamps, index + 1, results, callback));
                    }
                }, 10);
            }
        }
    }

}
