/*
 * Holds one snapshot of an activity id, a status, a Bluetooth status, a probability, a per-device
 * settings map keyed by string, and an app value. It has no setters and implements Serializable,
 * so an instance can be serialized whole only if DeviceEntry and TextValue can be too. The map is
 * stored as passed in, without a copy.
 */
package com.tools.netgel.blueway;

import java.io.Serializable;
import java.util.Map;

public class SettingsState implements Serializable {

    private Integer status;
    private Integer bluetoothStatus;
    private Integer activityId;
    private Integer probability;
    private Map<String, DeviceEntry> bluetoothDevicesSettings;
    private TextValue app;

    /**
     * The parameters start with activityId, which is not the field declaration order, so callers
     * must follow this parameter order.
     */
    SettingsState(Integer activityId, Integer status, Integer bluetoothStatus, Integer probability, Map<String, DeviceEntry> bluetoothDevicesSettings, TextValue app) {
        this.activityId = activityId;
        this.status = status;
        this.bluetoothStatus = bluetoothStatus;
        this.bluetoothDevicesSettings = bluetoothDevicesSettings;
        this.probability = probability;
        this.app = app;
    }

    Integer getStatus() {
        return status;
    }

    TextValue getApp() {
        return app;
    }

    /**
     * Returns the stored map itself, so any change made through it also changes this state.
     */
    Map<String, DeviceEntry> getBluetoothDevicesSettings() {
        return bluetoothDevicesSettings;
    }

    Integer getBluetoothStatus() {
        return bluetoothStatus;
    }

    /**
     * Only this getter and getProbability are public; the others are visible within the package
     * only.
     */
    public Integer getActivityId() {
        return activityId;
    }

    public Integer getProbability() {
        return probability;
    }
}
