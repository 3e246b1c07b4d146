// Stand-in for the maker's MVP presenter base: the page it drives (while attached) and its model.
package com.sysaren.linkme.lib.widget.activity;

public abstract class BasePresenter<V extends IView, M extends IModel> implements IPresenter {

    private V view;
    private BasicActivity page;
    private M model;

    public abstract IModel initModel();

    /** Makes the model this presenter works on; by default the one initModel gives. */
    @SuppressWarnings("unchecked")
    public M createModel() {
        return (M) initModel();
    }

    /** The page, or null once it has been destroyed. */
    public V getView() {
        return view;
    }

    public M getModel() {
        if (model == null) {
            model = createModel();
        }
        return model;
    }

    /** The page's loading indicator and toasts, or null once the page has been destroyed. */
    public BasicActivity.AssistView getAssistView() {
        return page == null ? null : page.getAssistView();
    }

    void attachView(V view, BasicActivity page) {
        this.view = view;
        this.page = page;
        getModel();
    }

    void detachView() {
        view = null;
        page = null;
    }
}
