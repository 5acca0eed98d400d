// Stand-in for the mobile ads SDK (not served): the full-screen content callback.
package com.google.android.gms.ads;

public abstract class k {
    /** The ad was dismissed. */
    public void a() {
    }

    /** The ad was shown. */
    public void d() {
    }
}
