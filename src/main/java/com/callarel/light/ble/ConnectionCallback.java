/*
 * Reports whether a connection attempt for a LampDevice succeeded.
 */
package com.callarel.light.ble;

import com.callarel.light.lamp.LampDevice;

public interface ConnectionCallback {
	void onResult(boolean success, LampDevice device);
}
