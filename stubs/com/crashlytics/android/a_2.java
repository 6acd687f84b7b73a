// Stand-in for the crash reporter kit and its builder; no report leaves the device.
package com.crashlytics.android;

import com.crashlytics.android.e.l;

public class a_2 extends e.a.a.a.i {
    public final l core;

    a_2(l core) {
        this.core = core;
    }

    public static class a_3 {
        private l core;

        public a_3 a(l core) {
            this.core = core;
            return this;
        }

        public a_2 a() {
            return new a_2(core);
        }
    }
}
