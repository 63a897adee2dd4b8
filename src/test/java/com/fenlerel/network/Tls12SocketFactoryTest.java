package com.fenlerel.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Resolving an address through its redirects, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Tls12SocketFactoryTest {

    @Test
    public void twoAddressesRedirectingToEachOtherEndAtTheLastOneReached() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "/a".equals(exchange.getRequestURI().getPath()) ? "/b" : "/a");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        String[] resolved = new String[1];
        Tls12SocketFactory.resolveRedirects(base + "/a", url -> resolved[0] = url);
        for (int i = 0; i < 250 && resolved[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop(0);
        assertEquals(base + "/b", resolved[0]);
    }
}
