// Stand-in for the VASA provider client library's bean KeyValuePair: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public String toString() {
        return "KeyValuePair[key=" + key + ", value=" + value + "]";
    }
}
