// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names; the app never names this type, only reaches it through getAdSettings().
// The settings of an ad request: dimension, publisher id, ad space id, width, height, and a flag.
// No ad service is reached, so no request carries them anywhere.
package com.smaato.soma;

public class AdSettings {
    public void a(b_2 dimension) {
    }

    public void a(long publisherId) {
    }

    public void b(long adSpaceId) {
    }

    public void a(int width) {
    }

    public void b(int height) {
    }

    public void a(boolean flag) {
    }
}
