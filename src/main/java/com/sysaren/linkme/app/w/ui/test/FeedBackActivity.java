/*
 * Collects a problem report about one Wi-Fi network and sends it to a server. The target network
 * comes from the launching intent or, failing that, the current valid Wi-Fi connection; the SSID
 * label and address field are filled from it and from the current location. The user picks a
 * reason in a radio group (unstable, hidden danger, or other with free text) and can pick a place
 * category in SelectWiFiPlaceActivity, whose answer returns through onActivityResult. Listeners
 * write feedbackType, firstCategory and secondCategory, and submitFeedback reads them with
 * location to build a ReportRequest that runs through RxJava. initData and initListener use views
 * that initComp looks up, so initComp has to run first.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.api.ReportRequest;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.PageRouter;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.wifi.ui.widget.InputResizeScrollView;
import com.sysaren.linkme.immutable.PAWifiConfig;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.AppUtil;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.bisnet.PAResponse;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.location.ILibLocationContract;
import com.sysaren.linkme.lib.location.entity.Location;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The activity is its own text watcher for etFeedback, its own click listener for several views,
 * and its own keyboard-state listener for the resize scroll view.
 */
public class FeedBackActivity  extends BasicActivity implements TextWatcher ,View.OnClickListener ,InputResizeScrollView.OnKbdStateListener{
    private EditText  etFeedback;
    private EditText  etWifiAddr;
    private TextView tvSsid;
    private TextView tvPlaceName;
    private RelativeLayout rlPlace;
    private String ssid;
    private String bssid;
    private TextView tvSubmit;
    private RelativeLayout rlCancelShare;
    private View cancelShareLine;
    private RadioGroup rgState;
    /**
     * Category pair returned by the place selector. Both are null until a result arrives; they are
     * sent as empty strings in that case and are passed back in the selector's intent.
     */
    private String firstCategory;
    private String secondCategory;
    private InputResizeScrollView scrollView;
    /**
     * Network taken from the "paScanResult" extra, or from getValidWifiInfo when that extra is
     * missing; it may still be null.
     */
    private WifiInfo wifiInfo;
    /**
     * Report type from the intent, set to "alt" when the extra is missing or empty.
     */
    private String type;
    /**
     * Starting text from the intent, put into etFeedback by initData; the msg parameters and
     * locals further down hide this field.
     */
    private String msg;
    /**
     * One location snapshot taken in initData and reused at submit time; it may be null.
     */
    private Location location;
    /**
     * These codes are sent as feedbackType.
     */
    private final String typeHiddenDanger = "2"; // 存在安全隐患
    private final String typeUnstable = "1"; // 信号不稳定
    private final String typeOther = "3"; // 其他
    private final int requestCodePlace = 100;
    /**
     * Stays empty until a radio option is checked, and is sent as it stands; only the typeOther
     * value lets the typed message reach the server.
     */
    private String feedbackType = "";
    public FeedBackActivity(){

    }
    /**
     * Opens the Wi-Fi QA URL in ActionItemActivity with an empty title through the navigation page
     * jumper.
     */
    private void openQaPage(){
        ILibBisNavContract.Factory.getSingleInstance().newPageJumper()
                .putExtra("param_title", "")
                .putExtra("param_url", PAWifiConfig.getWiFiQaUrl())
                .jumpTo(mContext, ActionItemActivity.class);

    }
    /**
     * Shows the second category only when both parts are non-empty; for example, first set and
     * second null shows the placeholder in translucent black.
     */
    private void updatePlaceName(String first, String second) {
        if(!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second)){
            tvPlaceName.setText(second);
            tvPlaceName.setTextColor(getResources().getColor(R.color.wifi_content_text_black));
        }else {
            tvPlaceName.setText("请选择");
            tvPlaceName.setTextColor(Color.parseColor("#87000000"));
        }
    }

    /**
     * Wraps the callback-based ReportRequest in an Observable, so the request is built and
     * executed only at subscription, on the io scheduler.
     */
    private void submitReport( final String lng, final String  lat, final String addr,final String msg) {
        Lg.i("FeedBackActivity report is start");
        Observable.create(new Observable.OnSubscribe<PAResponse>() {
            @Override
            public void call(final Subscriber<? super PAResponse> subscriber) {

                ReportRequest request = new ReportRequest(new IRequestCallBack<PAResponse>() {
                    @Override
                    public void onResponse(BaseStatus status, PAResponse response) {
                        // Once the subscriber has unsubscribed, the result is dropped.
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        // Success needs both a successful status and a non-null body, so a
                        // successful status with a null response still goes to onError.
                        if (status.isSuccessful() && response != null) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } else {
                            if (status.getThrowable() != null) {
                                subscriber.onError(status.getThrowable());
                            } else {
                                subscriber.onError(new Throwable("Response is null"));
                            }
                        }
                    }
                });
                WItem currentItem = ILibBisWifiContract.Factory.getSingleInstance().getCurrentItem();
                // Reports without a user id when nobody is logged in.
                String openId = AuthInfo.isLoggedIn() ? AuthInfo.getOpenId() : "";
                // Only the "other" type carries text; with feedbackType "1" the message is sent as
                // "" even when the field holds text.
                String realMsg = typeOther.equals(feedbackType)?msg:"";
                request.openid = openId;
                request.ssid = ssid;
                request.bssid = bssid;
                request.lng = lng;
                request.lat = lat;
                request.version = AppUtil.getVersionName(getApplicationContext());
                request.type = type;
                request.addr = addr;
                request.msg = realMsg;
                // The app id comes from the current Wi-Fi item and is empty when there is none.
                request.appid = currentItem == null ? "" : currentItem.appId;
                request.feedbackType = feedbackType;
                request.firstCategory = firstCategory == null ? "" : firstCategory;
                request.secondCategory = secondCategory == null ? "" : secondCategory;

                // The callback above drives the subscriber, so each exec ends in exactly one
                // onNext plus onCompleted, or in one onError.
                request.exec();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<PAResponse>() {
                    @Override
                    public void onCompleted() {
                        Lg.i("FeedBackActivity report is onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Lg.i("FeedBackActivity :::"
                                + "" + e.toString());
                        Lg.d("FeedBackActivity 反馈、举报提交失败 。。。");
                        // The form stays open with its input, so the user can submit again.
                        tvSubmit.setEnabled(true);
                        ToastUtil.toast(FeedBackActivity.this, "提交失败，请稍后重试");
                    }

                    @Override
                    public void onNext(PAResponse response) {
                        Lg.d("FeedBackActivity success ...");
                        // Finishes the activity here; onCompleted then only logs.
                        showSuccessAndFinish();
                    }
                });

    }
    /**
     * The answer returns to onActivityResult under requestCodePlace.
     */
    private void openPlaceSelector(){
        Intent intent = new Intent(this,SelectWiFiPlaceActivity. class);
        intent.putExtra("feed_back_first_category", firstCategory);
        intent.putExtra("feed_back_second_category", secondCategory);
        startActivityForResult(intent,requestCodePlace);

    }
    /**
     * A typed address wins over the location's address, and an empty string is used when neither
     * exists.
     */
    private void submitFeedback(){
        String addr = etWifiAddr.getText().toString();
        if(TextUtils.isEmpty(addr)){
            if(location!=null && !TextUtils.isEmpty(location.getAddress()))
                addr = location.getAddress();
            else
                addr = "";
        }
        String msg = etFeedback.getText().toString();
        // Disabled while the report is on its way. Its result shows the success toast and closes
        // the form, or a failure toast with the form left open.
        tvSubmit.setEnabled(false);
        // Coordinates are sent as strings; a longitude of 121.47 becomes "121.47", and both are
        // empty without a location.
        if(location != null)
            submitReport(""+location.getLongitude(),""+location.getLatitude(),addr, msg);
        else
            submitReport("","",addr, msg);
    }
    /**
     * Shows a centered toast with a custom inflated layout, built on the application context, then
     * closes the form.
     */
    private void showSuccessAndFinish(){
        Toast toast=new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater=getLayoutInflater();
        LinearLayout layout=(LinearLayout)inflater.inflate(R.layout.feed_back_report_success, null);
        toast.setView(layout);
        toast.show();
        finish();

    }
    /**
     * Focusing the feedback field clicks child 2 of rgState, so typing switches the type to
     * "other"; this relies on the third child being that option.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch(v.getId()){
                case R.id.feed_back_et_my_feed:
                    if(hasFocus){
                        rgState.getChildAt(2).performClick();
                        etFeedback.setCursorVisible(true);
                    }
                    break;
            }
        }
    };
    /**
     * Maps the checked button to its feedbackType code and sets the text field's look, the
     * keyboard and whether submit is enabled to match.
     */
    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId){
                case R.id.wifi_other_rb:
                    feedbackType = typeOther;
                    etFeedback.requestFocus();
                    etFeedback.setCursorVisible(true);
                    etFeedback.setTextColor(getResources().getColor(R.color.wifi_content_text_black));
                    showSoftInput(etFeedback);
                    // In "other" mode submit is enabled only with non-empty text; onTextChanged
                    // keeps it in step afterwards.
                    tvSubmit.setEnabled(TextUtils.isEmpty(etFeedback.getText())?false:true);
                    break;
                // The fixed reasons need no text, so submit is enabled at once, the field is
                // greyed and the keyboard is closed.
                case R.id.wifi_unstable_rb:
                    tvSubmit.setEnabled(true);
                    feedbackType = typeUnstable;
                    etFeedback.setCursorVisible(false);
                    etFeedback.setTextColor(getResources().getColor(R.color.feed_back_et_unable));
                    closeSoftInput();
                    tvSubmit.setEnabled(true);
                    break;
                case R.id.wifi_hidden_danger:
                    tvSubmit.setEnabled(true);
                    feedbackType = typeHiddenDanger;
                    etFeedback.setCursorVisible(false);
                    etFeedback.setTextColor(getResources().getColor(R.color.feed_back_et_unable));
                    closeSoftInput();
                    tvSubmit.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Scrolls by minus 165 dp over 500 so the feedback field stays visible; onKeyboardHidden plays
     * the reverse move.
     */
    private void onKeyboardShown(){
        if(etFeedback!=null && etFeedback.hasFocus()){
            int height = UiUtil.dip2px(this, 165);
            scrollView.startScroll(0, 0, 0, -height, 500);
        }
    }
    /**
     * Deferred through h.post, with focus checked again when the runnable runs, so the scroll back
     * happens only if the field still has focus.
     */
    private void onKeyboardHidden(){
        h.post(new Runnable() {
            @Override
            public void run() {
                if (etFeedback != null && etFeedback.hasFocus()) {
                    int height = UiUtil.dip2px(FeedBackActivity.this, 165);
                    scrollView.startScroll(0, -height, 0, height, 500);
                }
            }
        });
    }
    @Override
    public void onKeyboardStateChanged(int state) {
        // State -1 is ignored, -2 means hidden, and any other value is treated as shown.
        switch(state){
            case  -1:
                break;
            case -2:
                onKeyboardHidden();
                break;
            default:
                onKeyboardShown();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text gates submit only in "other" mode; deleting the last character disables it. The
        // isEnabled checks avoid repeating setEnabled calls.
        if(feedbackType.equals(typeOther)){
            if(etFeedback.getText().toString().length()>0){
                if(!tvSubmit.isEnabled()){
                    tvSubmit.setEnabled(true);
                }
            }else {
                if(tvSubmit.isEnabled()){
                    tvSubmit.setEnabled(false);
                }
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Reads the intent extras, sets up the title and navigation bar, looks up the views and
     * decides whether the cancel-share row is shown.
     */
    @Override
    protected void initComp() {
        navigationBar.setBackGroundColor(getResources().getColor(R.color.bg_net_speed_title_bar));
        navigationBar.setTitleColor(getResources().getColor(R.color.wifi_content_text_black));
        navigationBar.setLeftIcon(getResources().getDrawable(R.drawable.ic_back_black));
        wifiInfo = this.getIntent().getParcelableExtra("paScanResult");
        type = this.getIntent().getStringExtra("type");
        msg = this.getIntent().getStringExtra("msg");
        if(wifiInfo == null){
            wifiInfo = ILibBisWifiContract.Factory.getSingleInstance().getValidWifiInfo(getApplicationContext());
        }
        if(TextUtils.isEmpty(type)){
            type = "alt";
        }
        // Falls back to the default title when the extra is missing or empty.
        String title = this.getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle("WiFi反馈");
        }
        ColorStateList rightTextColor = getResources().getColorStateList(R.color.commit_text_color_selector);
        if(rightTextColor != null)
            navigationBar.setRightTextColor(rightTextColor);
        navigationBar.showRightText();
        navigationBar.setRightText("常见问题");
        navigationBar.setRightTextColor(getResources().getColor(R.color.wifi_content_text_black));
        etWifiAddr = (EditText) this.findViewById(R.id.feed_back_et_wifi_addr_info);
        etFeedback = (EditText) this.findViewById(R.id.feed_back_et_my_feed);
        tvSsid = (TextView) this.findViewById(R.id.feed_back_tv_ssid);
        tvPlaceName = (TextView) this.findViewById(R.id.wifi_palce_name_tv);
        rlPlace = (RelativeLayout) this.findViewById(R.id.wifi_place_rl);
        rlCancelShare = (RelativeLayout) this.findViewById(R.id.wifi_cancel_share_rl);
        cancelShareLine = this.findViewById(R.id.wifi_cancel_share_line);
        rgState = (RadioGroup) this.findViewById(R.id.wifi_state_rg);
        scrollView = (InputResizeScrollView) this.findViewById(R.id.sv);
        if(scrollView!=null)
            scrollView.setOnkbdStateListener(this);

        tvSubmit = (TextView) this.findViewById(R.id.feed_back_tv_submit);
        if(wifiInfo !=null){
            // Removes every quote character that getSSID wraps around the name, so "\"Home\""
            // becomes "Home"; without wifiInfo, ssid and bssid stay null.
            ssid =wifiInfo.getSSID().replaceAll("\"","");
            bssid = wifiInfo.getBSSID();
        }

        WItem ssidItem = WifiBridge.findItemBySsid(ssid);
        Lg.d(TAG+" ssid:"+ssidItem);
        // The cancel-share row appears only when paSupport is 1, the type is Shared or ShangHu,
        // and security is 1 or 2; it is hidden in every other case.
        if(ssidItem!=null && ssidItem.paSupport==1 && ( ssidItem.wifiType == WifiType.Shared || ssidItem.wifiType == WifiType.ShangHu)
                && (ssidItem.security==1 || ssidItem.security == 2)){
            rlCancelShare.setVisibility(View.VISIBLE);
            cancelShareLine.setVisibility(View.VISIBLE);

        }else {
            rlCancelShare.setVisibility(View.GONE);
            cancelShareLine.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initData() {
        Lg.i("FeedBackActivity feed back ssid="+ssid+" bssid="+bssid);
        // Puts ssid into the string resource's format; a null ssid is formatted as "null".
        tvSsid.setText(String.format(getResources().getString(R.string.feed_back_text_ssid),ssid));
        location = ILibLocationContract.Factory.getInstance().getCurrentLocation();
        // Prefills the address with the cursor at its end, and clears focus so the field does not
        // take the keyboard.
        if(location!=null && !TextUtils.isEmpty(location.getAddress())){
            etWifiAddr.setText(location.getAddress());
            etWifiAddr.setSelection(etWifiAddr.getText().length());
            etWifiAddr.clearFocus();
        }
        if(!TextUtils.isEmpty(msg))
            etFeedback.setText(msg);

    }

    /**
     * Connects the views to this activity's handlers; the rb1_tv to rb3_tv labels forward their
     * clicks to radio children 0 to 2.
     */
    @Override
    protected void initListener() {
        etFeedback.setOnClickListener(this);
        etFeedback.setOnFocusChangeListener(focusListener);
        etFeedback.addTextChangedListener(this);
        rlPlace.setOnClickListener(this);
        rlCancelShare.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        rgState.setOnCheckedChangeListener(checkedListener);
        this.findViewById(R.id.rb1_tv).setOnClickListener(this);
        this.findViewById(R.id.rb2_tv).setOnClickListener(this);
        this.findViewById(R.id.rb3_tv).setOnClickListener(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector, or one with no data, keeps the earlier categories and label.
        if(requestCode == requestCodePlace && resultCode == Activity.RESULT_OK && data!=null){
            firstCategory = data.getStringExtra("feed_back_first_category");
            secondCategory = data.getStringExtra("feed_back_second_category");
            updatePlaceName(firstCategory,secondCategory);

        }

    }

    /**
     * Sends clicks to their actions; stat reports are sent after the action itself.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.wifi_place_rl:
                openPlaceSelector();
                WifiStatReporter.reportClickPosition();
                break;

            case R.id.feed_back_tv_submit:
                submitFeedback();
                WifiStatReporter.reportSubmitClick();
                break;
            case R.id.wifi_cancel_share_rl:
                PageRouter.openPage(this,"取消WiFi热点分享", ApiUrls.getCancelShareUrl());
                break;
            case R.id.rb1_tv:
                rgState.getChildAt(0).performClick();
                break;
            case R.id.rb2_tv:
                rgState.getChildAt(1).performClick();
                break;
            case R.id.rb3_tv:
                rgState.getChildAt(2).performClick();
                break;
            // Clicking the field selects "other", which matches the focus listener.
            case R.id.feed_back_et_my_feed:
                rgState.getChildAt(2).performClick();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout whose ids initComp looks up.
        setContentView(R.layout.activity_feed_back_actvity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any keyboard that was left open, for example by the "other" option.
        closeSoftInput();
    }

    @Override
    public void onRightIconClick(View view) {
        super.onRightIconClick(view);
    }

    @Override
    public void onRightTxtClick(View view) {
        // The right text button reports a stat and then opens the QA page.
        super.onRightTxtClick(view);
        WifiStatReporter.reportQuestionClick();
        openQaPage();
    }
}
