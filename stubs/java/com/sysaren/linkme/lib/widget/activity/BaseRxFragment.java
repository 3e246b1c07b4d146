// Stand-in for the maker's base fragment: a fragment (of a plain Activity host) that keeps its Rx subscriptions.
package com.sysaren.linkme.lib.widget.activity;

import android.app.Fragment;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BaseRxFragment extends Fragment {

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /** Keeps the subscription until the fragment is destroyed, when it is unsubscribed. */
    public void subscribe(Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
