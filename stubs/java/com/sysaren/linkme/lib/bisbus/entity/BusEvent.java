// Replacement for the maker's bus library: an event with an id and an optional payload.
package com.sysaren.linkme.lib.bisbus.entity;

public class BusEvent {

    private final int id;
    private final Object data;

    public BusEvent(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "BusEvent{id=" + id + ", data=" + data + "}";
    }
}
