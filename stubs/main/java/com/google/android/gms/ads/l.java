// Stand-in for the mobile ads SDK (not served): a failed ad load, with its message.
package com.google.android.gms.ads;

public class l {
    private final String message;

    public l(String message) {
        this.message = message;
    }

    public String c() {
        return message;
    }
}
