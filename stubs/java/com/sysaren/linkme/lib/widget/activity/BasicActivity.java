// Stand-in for the maker's base activity: a navigation bar above the page, the page's setup hooks, helpers.
package com.sysaren.linkme.lib.widget.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysaren.linkme.lib.widget.ToastUtil;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * setContentView(int) puts the layout below the navigation bar, then runs initComp (find the
 * views), initListener (listeners, adapters, presenters started) and initData (fill the views),
 * in that order: some pages fill their views through what initListener creates.
 */
public abstract class BasicActivity extends Activity {

    protected final String TAG = getClass().getSimpleName();
    protected Context context = this;
    protected Context mContext = this;
    /** One handler on the main thread under both names the pages use. */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Handler h = handler;
    protected NavigationBar navigationBar;

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private FrameLayout root;
    private FrameLayout content;
    private AssistView assistView;

    protected abstract void initComp();

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar = new NavigationBar(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(navigationBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(this);
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root = new FrameLayout(this);
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setStatusBar();
        enterAnim();
    }

    @Override
    public void setContentView(int layoutResID) {
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
        if (root.getParent() == null) {
            super.setContentView(root);
        }
        initComp();
        initListener();
        initData();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (navigationBar != null) {
            navigationBar.setTitle(title);
        }
    }

    /** Colours the system status bar like the navigation bar; a page may keep its own instead. */
    protected void setStatusBar() {
        getWindow().setStatusBarColor(NavigationBar.DEFAULT_BACKGROUND);
    }

    /** The transition this page enters with (run in onCreate). */
    protected void enterAnim() {
    }

    /** The transition this page leaves with (run in finish). */
    protected void exitAnim() {
    }

    @Override
    public void finish() {
        super.finish();
        exitAnim();
    }

    /** Called when the navigation bar's right text is tapped. */
    public void onRightTxtClick(View view) {
    }

    /** Called when the navigation bar's right icon is tapped. */
    public void onRightIconClick(View view) {
    }

    public Activity getActivity() {
        return this;
    }

    /** Keeps the subscription until the page is destroyed, when it is unsubscribed. */
    public void subscribe(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        View target = focus != null ? focus : getWindow().getDecorView();
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public AssistView getAssistView() {
        if (assistView == null) {
            assistView = new AssistView();
        }
        return assistView;
    }

    public void showLoadingBar(String message) {
        getAssistView().showLoadingBar(message);
    }

    public void dismissLoadingBar() {
        getAssistView().dismissLoadingBar();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /** Loading indicator over the page and toasts, callable from any thread. */
    public class AssistView {

        private View loading;
        private TextView loadingText;

        public void showLoadingBar(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading == null) {
                        loading = buildLoading();
                        root.addView(loading, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    loadingText.setText(message);
                    loadingText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
                    loading.setVisibility(View.VISIBLE);
                }
            });
        }

        public void dismissLoadingBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                    }
                }
            });
        }

        public void showToast(String message) {
            ToastUtil.toast(BasicActivity.this, message);
        }

        /** A box with a spinner and the message, centred over the page, holding back its touches. */
        private View buildLoading() {
            float density = getResources().getDisplayMetrics().density;
            FrameLayout cover = new FrameLayout(BasicActivity.this);
            cover.setClickable(true);
            LinearLayout box = new LinearLayout(BasicActivity.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int pad = (int) (20 * density);
            box.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC000000);
            bg.setCornerRadius(8 * density);
            box.setBackground(bg);
            box.addView(new ProgressBar(BasicActivity.this));
            loadingText = new TextView(BasicActivity.this);
            loadingText.setTextColor(Color.WHITE);
            loadingText.setTextSize(14);
            loadingText.setPadding(0, pad / 2, 0, 0);
            box.addView(loadingText);
            cover.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return cover;
        }
    }
}
