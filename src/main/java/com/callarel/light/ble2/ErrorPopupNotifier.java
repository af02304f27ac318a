/*
 * Turns connection error codes into popups. onError closes any dialog shown through AppUtil, tells
 * the context if it implements FinishListener, then starts PopupActivity with extras chosen by the
 * code. Codes 1 to 6 each give a mode 3 popup with a body text and a mark, and code 7 gives a mode
 * 2 popup with text only. Any other code shows a mode 9 popup of errorText, and only when
 * pendingPopup is set. The fromScan flag is fixed at construction and adds a popup_scan extra to
 * every popup.
 */
package com.callarel.light.ble2;

import android.content.Context;
import android.content.Intent;

import com.callarel.light.PopupActivity;
import com.callarel.light.R;
import com.callarel.light.storage.AppUtil;

public class ErrorPopupNotifier implements ErrorListener {
    private Context context;
    /**
     * Set only when the context itself implements FinishListener; otherwise it stays null and no
     * finish callback is made.
     */
    private FinishListener listener;

    /**
     * Cleared at the end of every onError call, so a pending popup is shown for at most one error.
     */
    private boolean pendingPopup;
    private boolean fromScan;
    private String errorText;

    /**
     * Passes fromScan as false, so popups from this notifier never carry the popup_scan extra.
     */
    public ErrorPopupNotifier(Context c) {
        this(c, false);

        pendingPopup = false;
        errorText    = "";

        if (c instanceof FinishListener) {
            listener = (FinishListener) c;
        } else {
            listener = null;
        }
    }

    public ErrorPopupNotifier(Context c, boolean fromScan) {
        this.context = c;
        this.fromScan = fromScan;

        pendingPopup = false;
        errorText    = "";

        if (c instanceof FinishListener) {
            listener = (FinishListener) c;
        } else {
            listener = null;
        }
    }

    @Override
    public void onError(int errorCode) {
        // The dialog is dismissed and the listener told before any popup starts, so the listener
        // sees the code even when no popup follows, as with an unknown code and nothing pending.
        AppUtil.dismissDialog();

        if (null != listener) {
            listener.onFinish(errorCode);
        }

        switch (errorCode) {
            case 1: {
                // Mode 3 popups carry both a body text and a mark string, each read from resources
                // through the context; cases 1 to 6 differ only in which pair they use.
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.passward_activity_popup_text_error_connection));
                i.putExtra("popup_body_mark", context.getString(R.string.passward_activity_popup_text_error_connection_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                // Android requires this flag to start an activity from a context that is not an
                // activity, and the stored context may be of either kind.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 2: {
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.popup_text_error_protocol_fail));
                i.putExtra("popup_body_mark", context.getString(R.string.popup_text_error_protocol_fail_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 3: {
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.popup_text_error_timeout_fail));
                i.putExtra("popup_body_mark", context.getString(R.string.popup_text_error_timeout_fail_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 4: {
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.passward_activity_popup_text_error_password));
                i.putExtra("popup_body_mark", context.getString(R.string.passward_activity_popup_text_error_password_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 5: {
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.popup_text_error_rssi_fail));
                i.putExtra("popup_body_mark", context.getString(R.string.popup_text_error_rssi_fail_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 6: {
                Intent i = new Intent(context, PopupActivity.class);
                i.putExtra("popup_mode", 3);
                i.putExtra("popup_body_text", context.getString(R.string.popup_text_error_auth_fail));
                i.putExtra("popup_body_mark", context.getString(R.string.popup_text_error_auth_fail_mark));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            case 7: {
                Intent i = new Intent(context, PopupActivity.class);
                // Unlike codes 1 to 6, this popup uses mode 2 and carries no body mark.
                i.putExtra("popup_mode", 2);
                i.putExtra("popup_body_text", context.getString(R.string.popup_text_error_no_lamp));
                if (fromScan) {
                    i.putExtra("popup_scan", true);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }

            default: {
                // Codes outside 1 to 7, including zero and negative codes, land here and show
                // nothing unless a popup is pending; the pending text is sent with popup_timeout
                // set to 2000.
                if (pendingPopup) {
                    Intent i = new Intent(context, PopupActivity.class);
                    i.putExtra("popup_mode", 9);
                    i.putExtra("popup_body_text", errorText);
                    i.putExtra("popup_timeout", 2000);
                    if (fromScan) {
                        i.putExtra("popup_scan", true);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                break;
            }
        }

        pendingPopup = false;
    }
}
