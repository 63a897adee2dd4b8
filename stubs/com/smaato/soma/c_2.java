// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. The downloader that hands a received banner to a listener.
package com.smaato.soma;

public interface c_2 {
}
