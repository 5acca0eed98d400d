// Stand-in for the mobile ads SDK (not served): the interstitial's load callback.
package com.google.android.gms.ads.z;

import com.google.android.gms.ads.l;

public abstract class b_2 {
    /** The load failed. */
    public void a(l loadAdError) {
    }

    /** The ad was loaded. */
    public void b(a_2 interstitialAd) {
    }
}
