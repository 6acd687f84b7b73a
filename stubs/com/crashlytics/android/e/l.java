// Stand-in for the crash reporter's core settings and their builder.
package com.crashlytics.android.e;

public class l {
    public final boolean disabled;

    l(boolean disabled) {
        this.disabled = disabled;
    }

    public static class d_2 {
        private boolean disabled;

        public d_2 a(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public l a() {
            return new l(disabled);
        }
    }
}
