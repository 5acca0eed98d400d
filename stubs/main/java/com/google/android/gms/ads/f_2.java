// Stand-in for the mobile ads SDK (not served): the short name of an ad request, built by a_2.c().
package com.google.android.gms.ads;

public class f_2 extends AdRequest {
    public static class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}
