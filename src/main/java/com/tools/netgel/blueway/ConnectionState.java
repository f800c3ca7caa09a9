/*
 * Connection states with fixed integer codes 0 to 5, plus a reverse lookup from code to state
 * built once when the enum loads; fromCode returns null for any code outside 0 to 5.
 */
package com.tools.netgel.blueway;

import java.util.HashMap;
import java.util.Map;

public enum ConnectionState {

    DisabledNoForce(0),
    Enabled(1),
    ConnectedNoForce(2),
    DisabledForce(3),
    ConnectedForce(4),
    Unknown(5);

    private int code;

    private ConnectionState(int code){
        this.code=code;
    }

    private static Map<Integer, ConnectionState> byCode = new HashMap<>();

    static {
        for (ConnectionState e : ConnectionState.values()) {
            byCode.put(e.code, e);
        }
    }
    public static ConnectionState fromCode (int code) {
        return byCode.get(code);
    }
    public int getCode () {
        return this.code;
    }
}
