// Stand-in for the mobile ads SDK (not served): an interstitial ad. A load answers on the main
// thread with a loaded ad; showing it draws nothing and reports shown, then dismissed.
package com.google.android.gms.ads.z;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.k;

public class a_2 {
    private k contentCallback;

    public static void a(Context context, String adUnitId, f_2 request, b_2 loadCallback) {
        // Never reports failure and ignores ad unit and request, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.b(new a_2()));
    }

    public void b(k callback) {
        contentCallback = callback;
    }

    public void d(Activity activity) {
        if (contentCallback != null) {
            contentCallback.d();
            contentCallback.a();
        }
    }
}
