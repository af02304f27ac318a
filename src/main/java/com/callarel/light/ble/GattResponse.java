/*
 * Adds a connection state and an MTU to a command result.
 */
package com.callarel.light.ble;

import android.content.Context;

public class GattResponse extends CommandResult {
	int state;
	int mtu;
	
	GattResponse(Context context){
		super(context);
	}
}
