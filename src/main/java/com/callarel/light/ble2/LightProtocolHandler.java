/*
 * Receives Bluetooth link events for one lamp and keeps the lamp model in step with them.
 * Connection and GATT events stamp the connect time. Disconnection, failure and error close the
 * link, cancel the lamp's timer, clear its child lamps and report to the lamp's current
 * ConnectionManager. Incoming frames are routed by that manager's type: a SingleLampCommand gets
 * the raw bytes, while for a SingleScanCommand each response code is parsed, the addressed lamp is
 * found through LampManager, and its mesh parent and state are updated and saved. Once the UART is
 * enabled, the handler reports readiness or asks the scan for state.
 */
package com.callarel.light.ble2;

import android.bluetooth.BluetoothGatt;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.ConnectionListener;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;

public class LightProtocolHandler implements ConnectionListener {
    private static final String TAG              = LightProtocolHandler.class.getSimpleName();

    private final boolean enabled;
    /**
     * The lamp whose link this handler serves; frames may describe other lamps in the mesh, and
     * those are looked up separately as target.
     */
    protected LampDevice device;

    public LightProtocolHandler(LampDevice device) {
        this.enabled = true;
        this.device = device;
    }

    @Override
    public void onConnected() {
        // Stamps the current time as the connect timeout reference; onGattReady stamps it again,
        // so the time counts from the latest link step.
        device.setConnectTimeout(System.currentTimeMillis());
    }

    @Override
    public void onGattReady(BluetoothGatt gatt) {
        // The GATT handle stays on the lamp until onDisconnected, onConnectFailed or onError sets
        // it back to null.
        device.setGatt(gatt);
        device.setConnectTimeout(System.currentTimeMillis());
    }

    @Override
    public void onDataReceived(byte[] data) {
        // A frame is a code byte, a payload length byte, then the payload, and anything shorter
        // than two bytes is dropped with no callback. For example, 80 and 15 followed by fifteen
        // payload bytes make a 17-byte state frame.
        if (data.length >= 2) {
            int reqCode = 0xFF & data[0];
            int length  = 0xFF & data[1];

            LampDevice target = null;
            // The manager is read for every frame, so whichever command is currently set on the
            // lamp decides how the frame is handled; under any other manager type the frame is
            // ignored.
            ConnectionManager connectionManager = device.getConnectionState();
            if (connectionManager instanceof SingleLampCommand) {
                SingleLampCommand manager = (SingleLampCommand) connectionManager;
                if (manager != null) {
                    // A single-lamp command gets the whole frame; no lamp lookup or model update
                    // happens here for it.
                    manager.onRecvResponse(data);
                }
            } else if (connectionManager instanceof SingleScanCommand) {
                SingleScanCommand manager = (SingleScanCommand) connectionManager;
                if (manager != null) {

                    if (manager.callback != null) {
                            // Records the arrival time of this frame whenever the scan has a
                            // callback, before the code is even checked.
                            device.setSendTimeout(System.currentTimeMillis());
                    }

                    // a parent of 128/128 means the lamp has no parent
                    switch (reqCode) {
                        // Detaches a lamp. The lamp named by group and subgroup is removed from
                        // its current parent and stripped of children, the reported parent is also
                        // told to drop it when it is not 128/128, and the lamp is marked not
                        // connecting.
                        case 72: {
                            if (length >= 6) {
                                // Each case checks both its minimum payload length and that the
                                // frame holds the whole declared payload, the length plus the two
                                // header bytes, before reading fixed offsets.
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    // processing for response.
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    int type       = 0xFF & data[6];
                                    int status     = 0xFF & data[7];

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        // remove from parent
                                        if (target.getParent() != null) {
                                            target.getParent().removeChild(target);
                                        }
                                        target.clearChildren();

                                        // The lamp is also removed from the reported parent, which
                                        // may differ from the parent recorded on target.
                                        if ((parent != 128) || (sub_parent != 128)) {
                                            LampDevice parentLamp = LampManager.getInstance().findLamp(parent, sub_parent);
                                            if (parentLamp != null) {
                                                parentLamp.removeChild(target);
                                            }
                                        }

                                        target.setConnecting(false);
                                        target.getRoot().logTree(0);
                                    }
                                }
                            }
                            break;
                        }
                        // When the mesh byte is non-zero, the lamp is attached under the reported
                        // parent, or left with no parent and no children when the parent is
                        // 128/128; a zero mesh byte leaves the tree as it is. Either way the lamp
                        // is marked connecting.
                        case 73: {
                            if (length >= 6) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    // processing for response.
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    // Any non-zero byte 6 counts as mesh, not only 1.
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    // If the parent lamp is not found, the child stays
                                                    // where it was and no tree log is written.
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);
                                    }
                                }
                            }
                            break;
                        }
                        // Full state report: the tree is updated as for code 73, then brightness,
                        // mood and flags are copied onto the lamp, and alarm and timer values too
                        // during a wait-all scan, before the lamp is saved.
                        case 80: {
                            if (length >= 15) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;
                                    int intensity  = 0xFF & data[7];
                                    int mask       = 0xFF & data[8];
                                    int state      = 0xFF & data[9];
                                    int level      = 0x7F & data[10];
                                    // Two-byte big-endian values: bytes 0x01 and 0x2C give 0x012C,
                                    // which is 300; duration and timeout are read the same way
                                    // from bytes 13 to 16.
                                    int period     = (0xFF & data[11]) << 8 | (0xFF & data[12]);
                                    int duration   = (0xFF & data[13]) << 8 | (0xFF & data[14]);
                                    int timeout    = (0xFF & data[15]) << 8 | (0xFF & data[16]);

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);

                                        target.setMask(mask);

                                        // The mask byte carries brightness in its low seven bits
                                        // and mode in its top bit, so 0x85 gives brightness 5 and
                                        // mode 1. The intensity byte is split the same way into
                                        // intensity and the mood flag.
                                        target.setBrightness(mask & 0x7F);
                                        target.setMode((mask & 0x80) != 0 ? 1 : 0);

                                        target.setIntensity(intensity & 0x7F);
                                        target.setMoodOn((intensity & 0x80) != 0);

                                        // Every reply that updates a lamp's state (codes 80, 81,
                                        // 83, 84 and 249) sets status to -3.
                                        target.setStatus(-3);

                                        //mode
                                        target.setMaster(((0xFF & data[9]) & 0x80) != 0);
                                        target.setAlarmOn(((0xFF & data[9]) & 0x40) != 0);
                                        target.setTimerActive(((0xFF & data[9]) & 0x20) != 0);
                                        target.setLevel(0x07 & (0xFF & data[9]));

                                        // Alarm and timer values are stored only in a wait-all
                                        // scan and only when their flag bit is set; otherwise the
                                        // lamp keeps its earlier values. The alarm repeat comes
                                        // from byte 10 with its top bit masked off.
                                        if (manager.isWaitAll() && ((0xFF & data[9]) & 0x40) != 0) {
                                            target.setAlarmRepeat(0x7F & level);
                                            target.setAlarmTime(period);
                                            target.setAlarmDuration(duration);
                                        }

                                        if (manager.isWaitAll() && ((0xFF & data[9]) & 0x20) != 0) {
                                            target.setTimerTime(timeout);
                                        }

                                        // Notified follows the master flag just decoded, and the
                                        // data version is copied from the current data value so
                                        // that both are in the saved record.
                                        target.setNotified(target.isMaster());
                                        target.setDataVersion(target.getData());

                                        LampManager.getInstance().saveLamp(target);

                                        // Outside a wait-all scan, this frame sends no LampManager
                                        // notification.
                                        if (manager.isWaitAll()) {
                                            LampManager.getInstance().notifyListener();
                                        }
                                    }
                                }
                            }
                            // This block runs even when the frame was too short or the lamp
                            // unknown. Outside wait-all mode, once allLampsReady holds,
                            // connectNextLamp is called, and notifyAllReady follows when it
                            // returns true. The start timeout is rescheduled either way.
                            if (manager.callback != null) {
                                if (manager.allLampsReady() && !manager.isWaitAll()) {
                                    if (manager.connectNextLamp()) {
                                        manager.notifyAllReady();
                                    }
                                }

                                manager.scheduleStartTimeout();
                            }
                            break;
                        }
                        // Command reply with state: the tree update and flag decoding match code
                        // 80, the index byte is stored as data, listeners are always notified and
                        // the command timeout is rescheduled.
                        case 81: {
                            if (length >= 9) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;
                                    int intensity  = 0xFF & data[7];
                                    int mask       = 0xFF & data[8];
                                    int level      = 0xFF & data[9];
                                    int index      = 0xFF & data[10];

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);

                                        // A mask of 0xFF leaves the stored mask and brightness
                                        // untouched, while 0 updates the mask but keeps the
                                        // brightness. Mode is then taken from the stored mask:
                                        // mask 0x00 gives stored mask 0 and mode 0 with brightness
                                        // unchanged, and 0xFF leaves the mode as it was.
                                        if (mask != 0xFF) {
                                            target.setMask(mask);

                                            if (mask != 0) {
                                                target.setBrightness(mask & 0x7F);
                                            }
                                        }

                                        target.setMode((target.getMask() & 0x80) != 0 ? 1 : 0);

                                        target.setIntensity(intensity & 0x7F);
                                        target.setMoodOn((intensity & 0x80) != 0);

                                        //mode
                                        target.setMaster(((0xFF & data[9]) & 0x80) != 0);
                                        target.setAlarmOn(((0xFF & data[9]) & 0x40) != 0);
                                        target.setTimerActive(((0xFF & data[9]) & 0x20) != 0);
                                        target.setLevel(0x07 & (0xFF & data[9]));

                                        target.setData(index);

                                        target.setStatus(-3);

                                        LampManager.getInstance().saveLamp(target);
                                        LampManager.getInstance().notifyListener();
                                    }
                                    if (manager.callback != null) {
                                        manager.scheduleCommandTimeout();
                                    }
                                }
                            }
                            break;
                        }
                        // The stored effect of this reply is the tree update, the connecting flag
                        // and status -3, after which the lamp is saved and listeners are notified.
                        case 83: {
                            if (length >= 7) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;
                                    int intensity  = 0xFF & data[7];
                                    int mask       = 0xFF & data[8];

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);
                                        target.setStatus(-3);

                                        LampManager.getInstance().saveLamp(target);
                                        LampManager.getInstance().notifyListener();
                                    }
                                    if (manager.callback != null) {
                                        manager.scheduleCommandTimeout();
                                    }
                                }
                            }
                            break;
                        }
                        // Timer data reply: byte 7 picks which of the lamp's slot arrays the
                        // payload from byte 8 onward fills. Other values of byte 7 store no slots,
                        // but the lamp is still saved and listeners are notified.
                        case 84: {
                            if (length >= 18) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;
                                    int timerAct   = 0xFF & data[7];

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);
                                        target.setStatus(-3);

                                        switch (timerAct) {
                                            case 0: {
                                                // Layout 0 holds four big-endian fields: slotC and
                                                // slotA for index 0, extra, and a 32-bit channel
                                                // from bytes 14 to 17.
                                                int slotC = (0xFF & data[8]) << 8 | (0xFF & data[9]);
                                                int slotA = (0xFF & data[10]) << 8 | (0xFF & data[11]);
                                                int extra = (0xFF & data[12]) << 8 | (0xFF & data[13]);
                                                int channel = (0xFF & data[14]) << 24  | (0xFF & data[15]) << 16 |
                                                        (0xFF & data[16]) << 8 | (0xFF & data[17]);

                                                target.setSlotC(0, slotC);
                                                target.setSlotA(0, slotA);
                                                target.setExtra(extra);
                                                target.setChannel(channel);

                                                break;
                                            }
                                            case 1: {
                                                int index = 0;
                                                // Six big-endian 16-bit values from bytes 8 to 19
                                                // fill slotC indices 1 to 6, since layout 0 owns
                                                // index 0; for example, index 2 reads bytes 12 and
                                                // 13.
                                                for (index = 0; index < 6; index++) {
                                                    int slotC = ((0xFF & data[8 + (2 * index)]) << 8) |
                                                            (0xFF & data[8 + (2 * index) + 1]);
                                                    target.setSlotC(index + 1, slotC);
                                                }
                                                break;
                                            }
                                            case 2: {
                                                int index = 0;
                                                // Same six-value layout, filling slotA indices 1 to
                                                // 6.
                                                for (index = 0; index < 6; index++) {
                                                    int slotA = ((0xFF & data[8 + (2 * index)]) << 8) |
                                                            (0xFF & data[8 + (2 * index) + 1]);
                                                    target.setSlotA(index + 1, slotA);
                                                }
                                                break;
                                            }
                                            case 3: {
                                                int index = 0;
                                                // Layouts 3 and 4 fill slotD and slotB at indices 0
                                                // to 5, and layout 0 writes neither of them.
                                                for (index = 0; index < 6; index++) {
                                                    int slotD = ((0xFF & data[8 + (2 * index)]) << 8) |
                                                            (0xFF & data[8 + (2 * index) + 1]);
                                                    target.setSlotD(index, slotD);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                int index = 0;
                                                for (index = 0; index < 6; index++) {
                                                    int slotB = ((0xFF & data[8 + (2 * index)]) << 8) |
                                                            (0xFF & data[8 + (2 * index) + 1]);
                                                    target.setSlotB(index, slotB);
                                                }
                                                break;
                                            }
                                        }

                                        LampManager.getInstance().saveLamp(target);
                                        LampManager.getInstance().notifyListener();
                                    }
                                    if (manager.callback != null) {
                                        manager.scheduleCommandTimeout();
                                    }
                                }
                            }
                            break;
                        }
                        // After a complete frame, this reply sets the lamp as master, asks the
                        // scan to connect the next lamp, calls notifyAllReady when connectNextLamp
                        // returns true, and reschedules the start timeout.
                        case 249: {
                            if (length >= 6) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int group      = 0xFF & data[2];
                                    int subgroup   = 0xFF & data[3];
                                    int parent     = 0xFF & data[4];
                                    int sub_parent = 0xFF & data[5];
                                    boolean isMesh = ((0xFF & data[6]) != 0) ? true : false;
                                    int intensity  = 0xFF & data[7];

                                    // get control object
                                    target = LampManager.getInstance().findLamp(group, subgroup);
                                    if (target != null) {
                                        if (isMesh) {
                                            if ((parent != 128) || (sub_parent != 128)) {
                                                LampDevice parent_dev = LampManager.getInstance().findLamp(parent, sub_parent);
                                                if (parent_dev != null) {
                                                    parent_dev.addChild(target);
                                                    target.getRoot().logTree(0);
                                                }
                                            } else {
                                                if (target.getParent() != null) {
                                                    target.getParent().removeChild(target);
                                                }
                                                target.clearChildren();
                                            }
                                        }

                                        target.setConnecting(true);
                                        // Master is set unconditionally here, with no flag byte
                                        // consulted.
                                        target.setMaster(true);
                                        target.setStatus(-3);
                                        LampManager.getInstance().saveLamp(target);
                                        LampManager.getInstance().notifyListener();
                                    }
                                    if (manager.callback != null) {
                                        if (manager.connectNextLamp()) {
                                            manager.notifyAllReady();
                                        }

                                        manager.scheduleStartTimeout();
                                    }
                                }
                            }
                            break;
                        }
                        case 148: {
                            if (data.length >= length + 2) {
                                // The payload becomes the label of the connected lamp itself, not
                                // a looked-up target, decoded with the platform default charset.
                                // Only the length byte bounds it, so an empty payload gives an
                                // empty label.
                                device.setLabel(new String(data, 2, length));
                            }
                            break;
                        }
                        case 150: {
                            if (length >= 8) {
                                if (data.length >= (0xFF & data[1]) + 2) {
                                    int timer   = ((0xFF & data[2]) << 24) |
                                            ((0xFF & data[3]) << 16) |
                                            ((0xFF & data[4]) << 8) |
                                            (0xFF & data[5]);
                                    int ampm    = 0xFF & data[6];
                                    int weekday = 0xFF & data[7];
                                    int hours   = 0xFF & data[8];
                                    int minutes = 0xFF & data[9];

                                }
                            }
                            break;
                        }
                    }

                    // Every frame under a scan with a callback reaches the scan here, including
                    // unknown codes, with target null when no lamp was found or the code names
                    // none.
                    if (manager.callback != null) {
                        manager.onRecvResponse(device, target, data);
                    }
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
        // clear gatt.
        if (device.getGatt() != null) {
            BleManager.getInstance().closeConnection(device.getAddress());
            device.setGatt(null);
        }

        // stop timer.
        device.cancelTimer();

        // The tree is logged from the root before this lamp's children are cleared, so the log
        // shows the mesh as it was at disconnection.
        device.getRoot().logTree(0);
        device.clearChildren();
    }

    @Override
    public void onCancelled() {
        // A cancel is reported as onClose to whichever manager the lamp currently holds.
        device.getConnectionState().onClose();
    }

    /**
     * The connection is closed by address even when no GATT handle was ever stored, and the
     * manager hears onDeviceDisconnected after the teardown.
     */
    @Override
    public void onConnectFailed() {
        // clear gatt.
        BleManager.getInstance().closeConnection(device.getAddress());

        if (device.getGatt() != null) {
            device.setGatt(null);
        }

        // stop timer.
        device.cancelTimer();

        device.getRoot().logTree(0);
        device.clearChildren();

        // notify to gui
        device.getConnectionState().onDeviceDisconnected(device);
    }

    /**
     * The teardown matches onConnectFailed, but the manager hears onDeviceLost instead of
     * onDeviceDisconnected.
     */
    @Override
    public void onError() {
        // clear gatt.
        BleManager.getInstance().closeConnection(device.getAddress());
        if (device.getGatt() != null) {
            device.setGatt(null);
        }

        // stop timer.
        device.cancelTimer();

        device.getRoot().logTree(0);
        device.clearChildren();

        // notify to gui
        device.getConnectionState().onDeviceLost(device);
    }

    @Override
    public void onUartEnabled() {
        ConnectionManager connectionManager;

        connectionManager = device.getConnectionState();
        // The lamp is marked connecting before the manager is told, so the callbacks below already
        // see it that way.
        device.setConnecting(true);

        if (connectionManager instanceof SingleLampCommand) {
            SingleLampCommand manager = (SingleLampCommand) connectionManager;
            if (manager != null) {
                manager.notifyConnected();
            }
        } else if (connectionManager instanceof SingleScanCommand) {
            SingleScanCommand manager = (SingleScanCommand) connectionManager;
            if (manager != null) {
                // In a wait-all scan the manager drives the next step through onServiceReady;
                // otherwise this handler requests state info at once.
                if (manager.isWaitAll()) {
                    manager.onServiceReady(device);
                } else {
                    // The request goes to this lamp's own ids when every target is directly
                    // connected, and to the sole target's ids when there is one target. Otherwise,
                    // for example with two targets not all directly connected, it uses 0xFF for
                    // both ids.
                    if (manager.isAllDirectConnected()) {
                        BleManager.getInstance().sendStateInfo(device, device.getGroupId(), device.getSubId(), null);
                    } else {
                        if (manager.targetLamps.size() == 1) {
                            BleManager.getInstance().sendStateInfo(device, manager.targetLamps.get(0).getGroupId(), manager.targetLamps.get(0).getSubId(), null);
                        } else {
                            BleManager.getInstance().sendStateInfo(device, 0xFF, 0xFF, null);
                        }
                    }
                }

                // The lamp is recorded as connected in every scan mode, after the request or the
                // onServiceReady call.
                manager.connectedLamps.add(device);
            }
        }
    }
}
