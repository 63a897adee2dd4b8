// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. A full-screen ad's listener: c() ready, d() shown, e() clicked,
// f() closed, g() failed.
package com.smaato.soma.interstitial;

public interface c {
    void c();

    void d();

    void e();

    void f();

    void g();
}
