// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. The error a listener hears when a load fails; with no ad
// service reached, every load fails unfilled.
package com.facebook.ads;

public class c {
    c() {
    }
}
