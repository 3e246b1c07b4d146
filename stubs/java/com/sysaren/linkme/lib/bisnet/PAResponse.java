// Replacement for the maker's request library: the code and message every server reply carries.
package com.sysaren.linkme.lib.bisnet;

public class PAResponse {

    /** The server's answer code: 200 done, 401 the session is unknown or expired, others a refusal. */
    public String code;

    public String msg;

    public boolean isOK() {
        return code() == 200;
    }

    /** The code as a number, -1 when there is none. */
    public int code() {
        try {
            return Integer.parseInt(code.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The session was not accepted: the caller signs in again. */
    public boolean expire() {
        return code() == 401;
    }
}
