/*
 * Holds a ready flag and a value shared between game threads, which lock, wait and notify on the
 * slot itself.
 */
package com.garlevan.callbreak.gameplay;

public class WaitSlot {

    private volatile boolean ready;
    private Object value;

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
