// Stand-in for the obfuscated analytics SDK's session calls (b = resume, a = pause; no artifact can be had): no-ops.
package com.c.a;

import android.content.Context;

public class b_2 {

    public static void b(Context context) {
    }

    public static void a(Context context) {
    }
}
