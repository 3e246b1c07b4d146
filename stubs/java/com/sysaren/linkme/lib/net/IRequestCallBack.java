// Replacement for the maker's request library: the callback a request answers through.
package com.sysaren.linkme.lib.net;

public interface IRequestCallBack<T> {

    /** Called on the main thread; obj is null when the status is not successful. */
    void onResponse(BaseStatus status, T obj);
}
