package com.callarel.light.lamp;

/**
 * Plain holder pairing a name with an index; both fields are public and mutable.
 */
public class DeviceInfo {

    public String mName;
    public int mIndex;
}
