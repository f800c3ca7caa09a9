package com.tools.netgel.blueway;

import java.io.Serializable;
import java.util.Map;

public class SettingsState implements Serializable {

    private Integer interval;
    private Integer duration;
    private Integer mode;
    private Integer count;
    private Map<String, DeviceEntry> entries;
    private TextValue label;

    SettingsState(Integer mode, Integer interval, Integer duration, Integer count, Map<String, DeviceEntry> entries, TextValue label) {
        this.mode = mode;
        this.interval = interval;
        this.duration = duration;
        this.entries = entries;
        this.count = count;
        this.label = label;
    }

    Integer getInterval() {
        return interval;
    }

    TextValue getLabel() {
        return label;
    }

    Map<String, DeviceEntry> getEntries() {
        return entries;
    }

    Integer getDuration() {
        return duration;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getCount() {
        return count;
    }
}
