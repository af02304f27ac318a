/*
 * Plain holder that pairs a name with an integer index through public mutable fields.
 */
package com.callarel.light.lamp;

public class DeviceInfo {

    public String name;
    public int index;
}
