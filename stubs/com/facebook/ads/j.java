// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. A full-screen ad's listener, which also hears d(ad)
// displayed and e(ad) dismissed.
package com.facebook.ads;

public interface j extends d {
    void d(a_2 ad);

    void e(a_2 ad);
}
