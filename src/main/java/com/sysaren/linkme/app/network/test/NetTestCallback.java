/*
 * Test lifecycle: onStart, any onResult calls, then onFinish or onError.
 */
package com.sysaren.linkme.app.network.test;

public interface NetTestCallback<T> {
    void onStart();
    void onResult(T data);
    void onError(String err);
    void onFinish();
}
