package com.garlevan.callbreak.gameplay;

import java.util.HashMap;
import java.util.Map;

public class WaitSlot {

    private volatile boolean ready;
    private Object value;
    private Map<String, Object> kvList = new HashMap<String, Object>();

    public void setValue(Object value) {
        this.value = value;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public Object getValue() {
        return value;
    }
}
