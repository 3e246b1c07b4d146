// Replacement for the maker's request library: how a request went (a transport or parse failure carries its throwable).
package com.sysaren.linkme.lib.net;

public class BaseStatus {

    private final Throwable throwable;

    public BaseStatus(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
