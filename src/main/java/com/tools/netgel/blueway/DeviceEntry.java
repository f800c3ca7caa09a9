/*
 * Serializable record of one Bluetooth device for an activity. The activity id, name and address
 * are fixed at construction, while the device-connected flag and the A2DP, headset and health
 * profile flags can be updated through package-private setters.
 */
package com.tools.netgel.blueway;

import java.io.Serializable;

public class DeviceEntry implements Serializable {
    private Integer activityId;
    private String name;

    private boolean a2dpProfileConnected;
    private boolean headsetProfileConnected;
    private boolean healthProfileConnected;
    private boolean deviceConnected;

    private String address;

    /**
     * All seven values are stored as given, with no null or format checks, and the boxed activity
     * id may be null.
     */
    DeviceEntry(Integer _activityId, String _name, String _address, boolean _a2dpProfileConnected, boolean _headsetProfileConnected, boolean _healthProfileConnected, boolean _deviceConnected){
        activityId = _activityId;
        name = _name;
        address = _address;
        a2dpProfileConnected = _a2dpProfileConnected;
        headsetProfileConnected = _headsetProfileConnected;
        healthProfileConnected = _healthProfileConnected;
        deviceConnected = _deviceConnected;
    }
    /**
     * Each setter changes only its own flag. The flags are independent, and nothing here derives
     * deviceConnected from the profile flags.
     */
    void setA2dpProfileConnected(boolean _a2dpProfileConnected){
        a2dpProfileConnected = _a2dpProfileConnected;
    }
    boolean isA2dpProfileConnected(){
        return a2dpProfileConnected;
    }
    Integer getActivityId(){
        return activityId;
    }
    void setDeviceConnected(boolean _deviceConnected){
        deviceConnected = _deviceConnected;
    }
    String getAddress(){
        return address;
    }
    void setHeadsetProfileConnected(boolean _headsetProfileConnected){
        headsetProfileConnected = _headsetProfileConnected;
    }
    void setHealthProfileConnected(boolean _healthProfileConnected){
        healthProfileConnected = _healthProfileConnected;
    }
    boolean isDeviceConnected(){
        return deviceConnected;
    }
    boolean isHeadsetProfileConnected(){
        return headsetProfileConnected;
    }
    boolean isHealthProfileConnected(){
        return healthProfileConnected;
    }
    public String getName(){ return name; }
}
