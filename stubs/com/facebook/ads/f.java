// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. The banner sizes the app picks from.
package com.facebook.ads;

public class f {
    public static final f c = new f();
    public static final f d = new f();

    private f() {
    }
}
