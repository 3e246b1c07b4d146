// Replacement for the maker's event bus library: the bus behind ILibBisBusContract, over RxJava 1 subjects.
package com.sysaren.linkme.lib.bisbus;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisbus.entity.StickyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

final class RxBus implements ILibBisBusContract {

    private final Subject<BusEvent, BusEvent> events =
            new SerializedSubject<>(PublishSubject.<BusEvent>create());
    private final Subject<StickyEvent, StickyEvent> stickies =
            new SerializedSubject<>(PublishSubject.<StickyEvent>create());
    /** The last sticky event of each id, in the order first sent. Guarded by itself. */
    private final Map<Integer, StickyEvent> kept = new LinkedHashMap<>();

    @Override
    public void send(BusEvent event) {
        Lg.d("bus send " + event);
        if (event instanceof StickyEvent) {
            StickyEvent sticky = (StickyEvent) event;
            // Kept and emitted under the lock, so a subscriber that joins now gets it exactly once.
            synchronized (kept) {
                kept.put(sticky.getId(), sticky);
                stickies.onNext(sticky);
            }
        }
        events.onNext(event);
    }

    @Override
    public Observable<BusEvent> toObservable() {
        return events;
    }

    @Override
    public Observable<StickyEvent> toStickyObservable() {
        return Observable.create(new Observable.OnSubscribe<StickyEvent>() {
            @Override
            public void call(Subscriber<? super StickyEvent> subscriber) {
                synchronized (kept) {
                    List<StickyEvent> current = new ArrayList<>(kept.values());
                    for (StickyEvent event : current) {
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        subscriber.onNext(event);
                    }
                    stickies.unsafeSubscribe(subscriber);
                }
            }
        });
    }
}
