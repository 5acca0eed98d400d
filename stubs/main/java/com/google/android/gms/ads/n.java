// Stand-in for the mobile ads SDK (not served): the SDK's start-up entry point.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class n {
    /** Told once when the SDK has started; the status maps each ad adapter to its state. */
    public interface b_2 {
        void a(Map<String, Object> initializationStatus);
    }

    /** Starts the SDK: the stand-in has no adapters to start and answers at once. */
    public static void a(Context context, b_2 listener) {
        listener.a(Collections.<String, Object>emptyMap());
    }
}
