// Stand-in for the leak watcher (LeakCanary's RefWatcher, shortened name com.squareup.a.a):
// the one instance, a, watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
