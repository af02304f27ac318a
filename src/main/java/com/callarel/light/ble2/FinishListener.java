/*
 * Receives a single integer reason when some operation finishes.
 */
package com.callarel.light.ble2;

public interface FinishListener {
    public void onFinish(int reason);
}
