// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. An ad, as the listeners are told about it.
package com.facebook.ads;

public interface a_2 {
}
