// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. An ad's listener: a(ad) loaded, a(ad, error) failed,
// b(ad) clicked, c(ad) impression logged.
package com.facebook.ads;

public interface d {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);
}
