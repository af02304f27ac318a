/*
 * Reports a command's final outcome as either success or failure.
 */
package com.callarel.light.ble;

public interface CommandCallback {
    public void onSuccess();

    public void onFailure();
}
