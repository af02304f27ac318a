/*
 * Collects static helpers for one shared progress dialog, Bluetooth checks, soft-keyboard hiding,
 * popup intents, a pair-packing helper with its table and a short SHA-256 prefix.
 * showProgressDialog creates the dialog only when none exists, records when it appeared and arms a
 * 5-second timer that switches it to its timeout message. dismissDialog later closes it but waits
 * until it has been visible for one second, while forceDismissDialog closes it at once. These
 * three methods share progressDialog, dialogTimer and dialogShownAt and are synchronized on the
 * class while touching them. Lamp popups open PopupActivity with popup_mode 2 and a body text
 * resource.
 */
package com.callarel.light.storage;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.callarel.light.PopupActivity;
import com.callarel.light.R;
import com.callarel.light.ble2.ConnectionManager;
import com.callarel.light.components.ProgressDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class AppUtil {
    public static final String TAG = AppUtil.class.getSimpleName();

    /**
     * The one dialog for the whole app; non-null means one is showing, which is what stops
     * showProgressDialog from opening a second. Both dismiss paths set it back to null.
     */
    private static ProgressDialog progressDialog;
    /**
     * Fires the 5-second timeout for the current dialog; each new dialog and each dismissal
     * cancels and purges the previous timer, so a stale timeout cannot reach a later dialog.
     */
    private static Timer dialogTimer;
    private static boolean dialogBlocked = false;
    /**
     * Wall-clock milliseconds when the current dialog was shown; dismissDialog compares it with
     * now to keep the one-second minimum display.
     */
    private static long dialogShownAt = 0;

    public static boolean enabled;

    /**
     * Packs wrm into bits 8 to 15 and prt into bits 0 to 7, each masked to a byte, so values above
     * 255 wrap. packPair(3, 2) gives (2 << 8) | 3 = 515 and packPair(0, 100) gives 25600. The
     * powerLevels table below is built from these; each of its 21 rows holds 21 packed pairs and
     * starts with packPair(0, 0).
     */
    static int packPair(int prt, int wrm) {
        return ((wrm & 0xff) << 8) | (prt & 0xff);
    }

    //@formatter:off
    public static int[][] powerLevels = {
            {packPair(0, 0), packPair(0, 5), packPair(0, 10), packPair(0, 15), packPair(0, 20), packPair(0, 25), packPair(0, 30), packPair(0, 35), packPair(0, 40), packPair(0, 45), packPair(0, 50), packPair(0, 55), packPair(0, 60), packPair(0, 65), packPair(0, 70), packPair(0, 75), packPair(0, 80), packPair(0, 85), packPair(0, 90), packPair(0, 95), packPair(0, 100)}
            , {packPair(0, 0), packPair(0, 5), packPair(1, 10), packPair(1, 14), packPair(1, 19), packPair(1, 24), packPair(2, 29), packPair(2, 33), packPair(2, 38), packPair(2, 43), packPair(3, 48), packPair(3, 52), packPair(3, 57), packPair(3, 62), packPair(4, 67), packPair(4, 71), packPair(4, 76), packPair(4, 81), packPair(5, 86), packPair(5, 90), packPair(5, 95)}
            , {packPair(0, 0), packPair(1, 5), packPair(1, 9), packPair(2, 14), packPair(2, 18), packPair(3, 23), packPair(3, 27), packPair(3, 32), packPair(4, 36), packPair(5, 41), packPair(5, 45), packPair(6, 50), packPair(6, 54), packPair(7, 59), packPair(7, 63), packPair(8, 68), packPair(8, 72), packPair(9, 77), packPair(9, 81), packPair(10, 86), packPair(10, 90)}
            , {packPair(0, 0), packPair(1, 4), packPair(2, 9), packPair(2, 13), packPair(3, 17), packPair(4, 21), packPair(5, 26), packPair(5, 30), packPair(6, 34), packPair(7, 38), packPair(8, 43), packPair(8, 47), packPair(9, 51), packPair(10, 55), packPair(11, 60), packPair(11, 64), packPair(12, 68), packPair(13, 72), packPair(14, 77), packPair(14, 81), packPair(15, 85)}
            , {packPair(0, 0), packPair(1, 4), packPair(2, 8), packPair(3, 12), packPair(4, 16), packPair(5, 20), packPair(6, 24), packPair(7, 28), packPair(8, 32), packPair(9, 36), packPair(10, 40), packPair(11, 44), packPair(12, 48), packPair(13, 52), packPair(14, 56), packPair(15, 60), packPair(16, 64), packPair(17, 68), packPair(18, 72), packPair(19, 76), packPair(20, 80)}
            , {packPair(0, 0), packPair(1, 4), packPair(3, 8), packPair(4, 11), packPair(5, 15), packPair(6, 19), packPair(8, 23), packPair(9, 26), packPair(10, 30), packPair(11, 34), packPair(13, 38), packPair(14, 41), packPair(15, 45), packPair(16, 49), packPair(18, 53), packPair(19, 56), packPair(20, 60), packPair(21, 64), packPair(23, 68), packPair(24, 71), packPair(25, 75)}
            , {packPair(0, 0), packPair(2, 3), packPair(3, 7), packPair(5, 11), packPair(6, 14), packPair(8, 18), packPair(9, 21), packPair(11, 25), packPair(12, 28), packPair(14, 32), packPair(15, 35), packPair(17, 39), packPair(18, 42), packPair(20, 46), packPair(21, 49), packPair(23, 53), packPair(24, 56), packPair(26, 60), packPair(27, 63), packPair(29, 67), packPair(30, 70)}
            , {packPair(0, 0), packPair(2, 3), packPair(4, 7), packPair(5, 10), packPair(7, 13), packPair(9, 16), packPair(11, 20), packPair(12, 23), packPair(14, 26), packPair(16, 29), packPair(18, 33), packPair(19, 36), packPair(21, 39), packPair(23, 42), packPair(25, 46), packPair(26, 49), packPair(28, 52), packPair(30, 55), packPair(32, 59), packPair(33, 62), packPair(35, 65)}
            , {packPair(0, 0), packPair(2, 3), packPair(4, 6), packPair(6, 9), packPair(8, 12), packPair(10, 15), packPair(12, 18), packPair(14, 21), packPair(16, 24), packPair(18, 27), packPair(20, 30), packPair(22, 33), packPair(24, 36), packPair(26, 39), packPair(28, 42), packPair(30, 45), packPair(32, 48), packPair(34, 51), packPair(36, 54), packPair(38, 57), packPair(40, 60)}
            , {packPair(0, 0), packPair(2, 3), packPair(5, 6), packPair(7, 8), packPair(9, 11), packPair(11, 14), packPair(14, 17), packPair(16, 19), packPair(18, 22), packPair(20, 25), packPair(23, 28), packPair(25, 30), packPair(27, 33), packPair(29, 36), packPair(32, 39), packPair(34, 41), packPair(36, 44), packPair(38, 47), packPair(41, 50), packPair(43, 52), packPair(45, 55)}
            , {packPair(0, 0), packPair(3, 3), packPair(5, 5), packPair(8, 8), packPair(10, 10), packPair(13, 13), packPair(15, 15), packPair(18, 18), packPair(20, 20), packPair(23, 23), packPair(25, 25), packPair(28, 28), packPair(30, 30), packPair(33, 33), packPair(35, 35), packPair(38, 38), packPair(40, 40), packPair(43, 43), packPair(45, 45), packPair(48, 48), packPair(50, 50)}
            , {packPair(0, 0), packPair(3, 2), packPair(6, 5), packPair(8, 7), packPair(11, 9), packPair(14, 11), packPair(17, 14), packPair(19, 16), packPair(22, 18), packPair(25, 20), packPair(28, 23), packPair(30, 25), packPair(33, 27), packPair(36, 29), packPair(39, 32), packPair(41, 34), packPair(44, 36), packPair(47, 38), packPair(50, 41), packPair(52, 43), packPair(55, 45)}
            , {packPair(0, 0), packPair(3, 2), packPair(6, 4), packPair(9, 6), packPair(12, 8), packPair(15, 10), packPair(18, 12), packPair(21, 14), packPair(24, 16), packPair(27, 18), packPair(30, 20), packPair(33, 22), packPair(36, 24), packPair(39, 26), packPair(42, 28), packPair(45, 30), packPair(48, 32), packPair(51, 34), packPair(54, 36), packPair(57, 38), packPair(60, 40)}
            , {packPair(0, 0), packPair(3, 2), packPair(7, 4), packPair(10, 5), packPair(13, 7), packPair(16, 9), packPair(20, 11), packPair(23, 12), packPair(26, 14), packPair(29, 16), packPair(33, 18), packPair(36, 19), packPair(39, 21), packPair(42, 23), packPair(46, 25), packPair(49, 26), packPair(52, 28), packPair(55, 30), packPair(59, 32), packPair(62, 33), packPair(65, 35)}
            , {packPair(0, 0), packPair(4, 2), packPair(7, 3), packPair(11, 5), packPair(14, 6), packPair(18, 8), packPair(21, 9), packPair(25, 11), packPair(28, 12), packPair(32, 14), packPair(35, 15), packPair(39, 17), packPair(42, 18), packPair(46, 20), packPair(49, 21), packPair(53, 23), packPair(56, 24), packPair(60, 26), packPair(63, 27), packPair(67, 29), packPair(70, 30)}
            , {packPair(0, 0), packPair(4, 1), packPair(8, 3), packPair(11, 4), packPair(15, 5), packPair(19, 6), packPair(23, 8), packPair(26, 9), packPair(30, 10), packPair(34, 11), packPair(38, 13), packPair(41, 14), packPair(45, 15), packPair(49, 16), packPair(53, 18), packPair(56, 19), packPair(60, 20), packPair(64, 21), packPair(68, 23), packPair(71, 24), packPair(75, 25)}
            , {packPair(0, 0), packPair(4, 1), packPair(8, 2), packPair(12, 3), packPair(16, 4), packPair(20, 5), packPair(24, 6), packPair(28, 7), packPair(32, 8), packPair(36, 9), packPair(40, 10), packPair(44, 11), packPair(48, 12), packPair(52, 13), packPair(56, 14), packPair(60, 15), packPair(64, 16), packPair(68, 17), packPair(72, 18), packPair(76, 19), packPair(80, 20)}
            , {packPair(0, 0), packPair(4, 1), packPair(9, 2), packPair(13, 2), packPair(17, 3), packPair(21, 4), packPair(26, 5), packPair(30, 5), packPair(34, 6), packPair(38, 7), packPair(43, 8), packPair(47, 8), packPair(51, 9), packPair(55, 10), packPair(60, 11), packPair(64, 11), packPair(68, 12), packPair(72, 13), packPair(77, 14), packPair(81, 14), packPair(85, 15)}
            , {packPair(0, 0), packPair(5, 1), packPair(9, 1), packPair(14, 2), packPair(18, 2), packPair(23, 3), packPair(27, 3), packPair(32, 3), packPair(36, 4), packPair(41, 5), packPair(45, 5), packPair(50, 6), packPair(54, 6), packPair(59, 7), packPair(63, 7), packPair(68, 8), packPair(72, 8), packPair(77, 9), packPair(81, 9), packPair(86, 10), packPair(90, 10)}
            , {packPair(0, 0), packPair(5, 0), packPair(10, 0), packPair(15, 0), packPair(20, 0), packPair(25, 0), packPair(30, 0), packPair(35, 0), packPair(40, 0), packPair(45, 0), packPair(50, 0), packPair(55, 0), packPair(60, 0), packPair(65, 0), packPair(70, 0), packPair(75, 0), packPair(80, 0), packPair(85, 0), packPair(90, 0), packPair(95, 0), packPair(100, 0)}
    };
    //@formatter:on

    public static long hashPrefix(byte[] data) {
        // Returns the first four digest bytes of SHA-256 over data as a big-endian number; if
        // SHA-256 is unavailable the stack trace is printed and 0 is returned.
        long hash = 0;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(data);
            byte[] digest = sha256.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                // Adding 0x100 and dropping the first hex digit keeps a leading zero, so byte 0x0a
                // is logged as 0a and the four bytes always log as eight digits.
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            Log.d("CommonUtil", "hash " + sb.toString());
            // The shifts are done in int and then widened, so a first digest byte of 0x80 or above
            // yields a negative long.
            hash = ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * sub is now minus 1000 ms, so dialogShownAt > sub means the dialog has been up for less than
     * a second; a one-shot Timer then calls this method again after the remaining time plus 100
     * ms. Example: shown at 10000, called at 10400, so sub is 9400 and the retry runs 700 ms
     * later, at 11100. The retry cancels its own Timer so that timer's thread ends.
     */
    public static synchronized void dismissDialog() {
        final long sub = System.currentTimeMillis() - 1000;
        if (dialogShownAt > sub) {
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    dismissDialog();
                }
            }, dialogShownAt - sub + 100);
        } else {
            // Stops any pending timeout so it cannot show a timeout message on a dialog that is
            // going away.
            if (dialogTimer != null) {
                dialogTimer.cancel();
                dialogTimer.purge();
            }
            if (progressDialog != null) {
                // A failure from dismiss is printed, and the reference is still cleared below so
                // the next showProgressDialog can create a new dialog.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Does nothing when the activity is null, nothing has focus, or the focused view has no window
     * token yet.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private static boolean hideKeyboardEnabled = false;

    /**
     * Walks the view tree depth first and gives every view except EditText a touch listener that
     * hides the keyboard, so tapping outside a text field closes it. The listener returns false,
     * so the touch still goes on to the view's own handling, but it replaces any touch listener
     * the view had. ViewGroups get the listener too and then recurse into each child.
     */
    public static void attachHideKeyboard(final Activity activity, View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtil.hideKeyboard(activity);
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachHideKeyboard(activity, innerView);
            }
        }
    }

    /**
     * A call while a dialog already exists is ignored, its title and message included.
     */
    public static synchronized void showProgressDialog(final Activity activity, String title, String message) {
        if (progressDialog == null) {
            // Recorded before show so dismissDialog measures the minimum display time from here.
            dialogShownAt = System.currentTimeMillis();

            progressDialog = new ProgressDialog(activity, title, message);
            // A cancel is forwarded to the ConnectionManager singleton when one exists.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    ConnectionManager cm = ConnectionManager.getInstance();
                    if (cm != null) {
                        cm.onCancel();
                    }
                }

            });
            progressDialog.setCancelable(false);

            // Clears any timeout left from an earlier dialog before arming a new one.
            if (dialogTimer != null) {
                dialogTimer.cancel();
                dialogTimer.purge();
            }
            dialogTimer = new Timer();
            dialogTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The field is read when the timer fires, so a dialog dismissed in the
                    // meantime is left alone. The timeout calls run on the activity's UI thread
                    // because Android views must not be touched from the Timer thread.
                    final ProgressDialog dialog = progressDialog;
                    if (dialog != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.onTimeout();
                                dialog.showTimeoutMessage();
                            }
                        });
                    }
                }
            }, 5000);
            // Whatever closes the dialog, dismissDialog then runs, so the timer is cancelled and
            // the shared reference cleared.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissDialog();
                }
            });
            progressDialog.show();
        }
    }

    /**
     * True when the device declares the Bluetooth system feature; it says nothing about whether
     * the adapter is on.
     */
    public static boolean hasBluetoothFeature(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * The result comes only from isBluetoothEnabled; the toast is shown separately when the device
     * lacks the Bluetooth feature and does not change it.
     */
    public static boolean checkBluetooth(Context c, int rid) {
        boolean enabled = isBluetoothEnabled(c);
        if (!hasBluetoothFeature(c)) {
            Toast.makeText(c, R.string.bt_not_support_str, Toast.LENGTH_SHORT).show();
        }
        return enabled;
    }

    /**
     * Closes the dialog at once, without the one-second minimum dismissDialog keeps, and resets
     * the timer and the shared reference the same way.
     */
    public static synchronized void forceDismissDialog() {
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer.purge();
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }


    /**
     * Because canShowPopup returns false, this always opens PopupActivity rather than
     * broadcasting. The group id travels in a nested Bundle under popup_bundle with key GROUP_ID,
     * the same layout broadcastGroupAdded uses.
     */
    public static void showLampAddPopup(Context context, int groupId) {
        if (canShowPopup(context)) {
            broadcastGroupAdded(context, groupId);
        } else {
            Intent intent = new Intent(context, PopupActivity.class);
            intent.putExtra("popup_mode", 2);
            intent.putExtra("popup_body_text", context.getResources().getString(R.string.noti_popup_text_lamp_init));
            Bundle bundle = new Bundle();
            bundle.putInt("GROUP_ID", groupId);
            intent.putExtra("popup_bundle", bundle);
            // Android rejects starting an activity from a non-Activity context such as an
            // application context unless FLAG_ACTIVITY_NEW_TASK is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * False when there is no BluetoothManager or no adapter, otherwise the adapter's enabled
     * state.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null ? bluetoothManager.getAdapter().isEnabled() : false;
    }

    /**
     * Asks the adapter to turn on only when one exists and is currently off.
     */
    public static void enableBluetooth(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null && !bluetoothManager.getAdapter().isEnabled()) {
            bluetoothManager.getAdapter().enable();
        }
    }

    /**
     * An implicit broadcast, since no component or package is set, carrying the group id in the
     * popup_bundle and GROUP_ID layout.
     */
    public static void broadcastGroupAdded(Context context, int groupId) {
        Intent intent = new Intent();
        intent.setAction("kr.co.gnst.light.NOTI_ADD");
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_ID", groupId);
        intent.putExtra("popup_bundle", bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Returns false for every context, which sends showLampAddPopup down its PopupActivity branch.
     */
    public static boolean canShowPopup(Context context) {
        return false;
    }

    /**
     * Same popup mode as showLampAddPopup with the lamp-registered text, but with no bundle
     * attached.
     */
    public static void showLampRegisteredPopup(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("popup_mode", 2);
        intent.putExtra("popup_body_text", context.getResources().getString(R.string.noti_popup_text_lamp_reg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same popup form as showLampRegisteredPopup, with the password-changed text.
     */
    public static void showPasswordChangedPopup(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("popup_mode", 2);
        intent.putExtra("popup_body_text", context.getResources().getString(R.string.noti_popup_text_password_change));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
