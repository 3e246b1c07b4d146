// Replacement for the maker's bus library: an event the bus keeps (the last one of each id) for later subscribers.
package com.sysaren.linkme.lib.bisbus.entity;

public class StickyEvent extends BusEvent {

    public StickyEvent(int id, Object data) {
        super(id, data);
    }
}
