// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. The ad dimension a banner asks for.
package com.smaato.soma;

public enum b_2 {
    DEFAULT
}
