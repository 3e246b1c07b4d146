// Stand-in for the maker's MVP base activity: a BasicActivity that creates its presenter with itself attached.
package com.sysaren.linkme.lib.widget.activity;

import android.os.Bundle;

/**
 * The presenter is made in onCreate, before the page calls setContentView (whose hooks use it),
 * and let go of the page in onDestroy.
 */
public abstract class BaseMVPActivity<P extends BasePresenter> extends BasicActivity {

    private P presenter;

    public abstract BasePresenter initPresenter();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = (P) initPresenter();
        presenter.attachView(this instanceof IView ? (IView) this : null, this);
    }

    public P getPresenter() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }
}
