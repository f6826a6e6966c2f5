// Stand-in for Google Play services (base client): the status of a call. Code 0 is success.
package com.google.android.gms.common.api;

public class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    /** Whether the call succeeded. */
    public boolean e() {
        return code == 0;
    }

    /** The status code. */
    public int f() {
        return code;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
