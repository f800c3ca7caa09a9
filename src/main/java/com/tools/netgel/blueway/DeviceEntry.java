package com.tools.netgel.blueway;

import java.io.Serializable;

public class DeviceEntry implements Serializable {
    private Integer code;
    private String name;

    private boolean connected;
    private boolean active;
    private boolean favorite;
    private boolean hidden;

    private String address;

    DeviceEntry(Integer _code, String _name, String _address, boolean _connected, boolean _active, boolean _favorite, boolean _hidden){
        code = _code;
        name = _name;
        address = _address;
        connected = _connected;
        active = _active;
        favorite = _favorite;
        hidden = _hidden;
    }
    void setConnected(boolean _connected){
        connected = _connected;
    }
    boolean isConnected(){
        return connected;
    }
    Integer getCode(){
        return code;
    }
    void setHidden(boolean _hidden){
        hidden = _hidden;
    }
    String getAddress(){
        return address;
    }
    void setActive(boolean _active){
        active = _active;
    }
    void setFavorite(boolean _favorite){
        favorite = _favorite;
    }
    boolean isHidden(){
        return hidden;
    }
    boolean isActive(){
        return active;
    }
    boolean isFavorite(){
        return favorite;
    }
    public String getName(){ return name; }
}
