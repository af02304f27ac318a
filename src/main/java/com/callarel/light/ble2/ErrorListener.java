/*
 * Callback through which connection code passes a numeric error code to a listener.
 */
package com.callarel.light.ble2;

public interface ErrorListener {
    void onError(int errorCode);
}
