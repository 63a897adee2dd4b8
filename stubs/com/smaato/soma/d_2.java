// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. A banner's listener, which hears a(downloader, banner) when an answer to
// a load arrives.
package com.smaato.soma;

public interface d_2 {
    void a(c_2 downloader, u banner);
}
