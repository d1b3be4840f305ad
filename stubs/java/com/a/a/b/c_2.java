// Stand-in for the obfuscated image loader (c_2.a() = the instance, a(d_2) = init with a configuration): it keeps
// the configuration; the app loads no image through it.
package com.a.a.b;

public class c_2 {
    private static final c_2 instance = new c_2();
    private d_2 configuration;

    public static c_2 a() {
        return instance;
    }

    public synchronized void a(d_2 configuration) {
        if (this.configuration == null) {
            this.configuration = configuration;
        }
    }
}
