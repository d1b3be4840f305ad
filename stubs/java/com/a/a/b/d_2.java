// Stand-in for the obfuscated image loader's configuration (d_2.a(Context) = the default configuration).
package com.a.a.b;

import android.content.Context;

public class d_2 {
    final Context context;

    private d_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static d_2 a(Context context) {
        return new d_2(context);
    }
}
