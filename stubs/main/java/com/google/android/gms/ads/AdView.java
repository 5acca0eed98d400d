// Stand-in for the mobile ads SDK (not served): the banner view. It draws nothing and goes to no
// network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ads are served: the banner stays empty.
    }

    /** The short name of loadAd. */
    public void b(f_2 request) {
        loadAd(request);
    }
}
