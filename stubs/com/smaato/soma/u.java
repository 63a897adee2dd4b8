// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. A banner as received, with its status.
package com.smaato.soma;

public interface u {
}
