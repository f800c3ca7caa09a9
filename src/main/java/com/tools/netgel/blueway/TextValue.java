/*
 * Wraps one replaceable string in a Serializable holder, so the text goes through Java
 * serialization.
 */
package com.tools.netgel.blueway;

import java.io.Serializable;

class TextValue implements Serializable {
    private String value;

    TextValue(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    /**
     * Any string, null included, is accepted unchanged.
     */
    void setValue(String value) {
        this.value = value;
    }
}
