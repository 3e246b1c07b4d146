/*
 * Wraps two signed network requests as RxJava observables. Each subscription builds a new request
 * with the session id, a fixed activity name, a millisecond timestamp and a fresh nonce, signs
 * selected fields and executes it. On success the callback emits the response and completes;
 * otherwise it forwards the status throwable as an error. The result is dropped if the subscriber
 * has already unsubscribed. The query takes no input, while the obtain call also sends a device id
 * and an IMSI.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import com.sysaren.linkme.app.w.api.FailObtainRequest;
import com.sysaren.linkme.app.w.api.FailObtainResponse;
import com.sysaren.linkme.app.w.api.FailQueryRequest;
import com.sysaren.linkme.app.w.api.FailQueryResponse;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.RSAUtils;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.secure.ILibSecureContract;

import rx.Observable;
import rx.Subscriber;

public class FailResultModelImpl implements FailResultContract.FailResultModel {
    @Override
    public Observable<FailQueryResponse> fetchFailQuery() {
        // This is a cold observable: nothing is sent until subscription, and each subscription
        // sends its own request with a new timestamp and nonce.
        return Observable.create(new Observable.OnSubscribe<FailQueryResponse>() {
            @Override
            public void call(Subscriber<? super FailQueryResponse> subscriber) {
                FailQueryRequest request = new FailQueryRequest(new IRequestCallBack<FailQueryResponse>() {
                    @Override
                    public void onResponse(BaseStatus status, FailQueryResponse obj) {
                        // A late response after unsubscribe is discarded, so neither onNext nor
                        // onError reaches a released subscriber.
                        if (!subscriber.isUnsubscribed()) {
                            if (status.isSuccessful()) {
                                subscriber.onNext(obj);
                                subscriber.onCompleted();
                            } else
                                subscriber.onError(status.getThrowable());
                        }
                    }
                });
                request.jsessionid = AuthInfo.getSessionId();
                request.activityName = "connect_fail_compensate_linkme";
                request.timestamp = String.valueOf(System.currentTimeMillis());
                request.nonce = RSAUtils.nonce(8);
                // The signature covers activityName, timestamp and nonce in that order. Changing
                // any of those fields, or their order, after this line makes the sent values
                // disagree with the signature.
                request.signature = ILibSecureContract.Factory.getSingleInstance().getSignature(
                        ILibSecureContract.SingleKeyType.LINKME,
                        new String[]{request.activityName, request.timestamp, request.nonce});
                request.exec();
            }
        });
    }

    @Override
    public Observable<FailObtainResponse> fetchFailObtain(final String deviceId, final String imsi) {
        return Observable.create(new Observable.OnSubscribe<FailObtainResponse>() {
            @Override
            public void call(Subscriber<? super FailObtainResponse> subscriber) {

                FailObtainRequest request = new FailObtainRequest(new IRequestCallBack<FailObtainResponse>() {
                    @Override
                    public void onResponse(BaseStatus status, FailObtainResponse obj) {
                        if (!subscriber.isUnsubscribed()) {
                            if (status.isSuccessful()) {
                                subscriber.onNext(obj);
                                subscriber.onCompleted();
                            } else
                                subscriber.onError(status.getThrowable());
                        }
                    }
                });
                request.jsessionid = AuthInfo.getSessionId();
                request.activityName = "connect_fail_compensate_linkme";
                // deviceId, unlike imsi, is not among the signed values.
                request.deviceId = deviceId;
                request.timestamp = String.valueOf(System.currentTimeMillis());


                request.imsi = imsi;
                Lg.d("wf_FailResultModel obtain imsi: " + imsi);
                request.nonce = RSAUtils.nonce(8);
                // Here imsi is signed between activityName and timestamp, so the signed order
                // differs from the query's.
                request.signature = ILibSecureContract.Factory.getSingleInstance().getSignature(
                        ILibSecureContract.SingleKeyType.LINKME,
                        new String[]{request.activityName, request.imsi, request.timestamp, request.nonce});
                request.exec();
            }
        });
    }

}
