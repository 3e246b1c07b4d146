// Replacement for the maker's event bus library: an RxJava 1 bus in the process, with sticky events.
package com.sysaren.linkme.lib.bisbus;

import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisbus.entity.StickyEvent;

import rx.Observable;

public interface ILibBisBusContract {

    /**
     * Sends the event to the subscribers of toObservable(). A StickyEvent is also kept, the last
     * one of each id, and goes to the subscribers of toStickyObservable(), present and later.
     */
    void send(BusEvent event);

    /** The events sent from now on. */
    Observable<BusEvent> toObservable();

    /** The sticky events kept so far, then those sent from now on. */
    Observable<StickyEvent> toStickyObservable();

    final class Factory {

        private static final ILibBisBusContract INSTANCE = new RxBus();

        private Factory() {
        }

        public static ILibBisBusContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
