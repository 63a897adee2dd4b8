/*
 * Runs the download service against an HTTP server on the loopback address. The server sends the
 * first half of each sample dictionary file, then blocks on a latch until the test releases the
 * rest. The server's address goes into the download_server preference before the service is
 * created, and a local broadcast receiver records the size and completion actions. Tests call
 * onStartCommand directly and poll the main looper in real time with waitFor. They check partial
 * progress in the notifications, the written files and the entry count after completion, and that
 * a stop leaves neither completion nor progress behind.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.io.stream.util.StreamUtils;

/** Downloads the sample dictionary from a server on this machine that sends half of each file, then waits. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * These are the names read from the sample asset folder, served under /sample/ and compared
     * byte for byte after the download.
     */
    private static final String[] FILES = {"HEADER", "REC_0", "REC_1"};
    private final Map<String, byte[]> served = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every response waits on this latch after its first half. One countDown releases them all,
     * and the teardown counts down too, so no handler is left waiting out its 10 s limit.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private DownloadService service;

    @Before
    public void serve() throws Exception {
        // Starts from a new manager, since the dictionary may still be loaded from an earlier
        // test.
        DictionaryManager.reset(app);
        for (String name : FILES)
            served.put("/sample/" + name, StreamUtils.readBytes(app.getAssets().open("dictionaries/sample/" + name)));
        // Port 0 lets the system choose a free port, which is read back below for the preference.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets several requests block on the latch at once; the server's default
        // single dispatcher thread would let one waiting request hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] data = served.get(exchange.getRequestURI().getPath());
            // The full length is declared up front while only half is sent, so the client sees
            // progress strictly between 0 and 100. For example, a 1001-byte file is sent as 500
            // bytes, then 501.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, 0, data.length / 2);
                // Flushing pushes the first half to the client before the handler blocks.
                out.flush();
                rest.await(10, TimeUnit.SECONDS);
                out.write(data, data.length / 2, data.length - data.length / 2);
            } catch (Exception e) {
            }
        });
        server.start();
        // commit writes the value synchronously, so the service created afterwards reads the new
        // server address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_server",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/").commit();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        // Only create() runs; commands arrive through command().
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void stopServer() {
        // Any handler still waiting is released before the server stops without delay.
        rest.countDown();
        server.stop(0);
        DictionaryManager.reset(app);
    }

    private void command(String action) {
        // Every command uses flags 0 and start id 1.
        service.onStartCommand(new Intent(action), 0, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, each running the due main-looper tasks and sleeping 10 ms, which is
        // about 10 s before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A missing progress extra reads as 0, and exactly 100 is excluded, so only a transfer in the
     * middle counts.
     */
    private boolean showsPartProgress() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            if (progress > 0 && progress < 100)
                return true;
        }
        return false;
    }

    @Test
    public void downloadFillsTheDictionaryDataWithProgress() throws Exception {
        command("com.fenlerel.msdict.START");
        // START has to produce the size broadcast before RESUME is sent.
        waitFor(() -> broadcasts.contains("com.fenlerel.msdict.intent.action.DB_SIZE"));
        command("com.fenlerel.msdict.RESUME");
        assertTrue(DownloadService.isDownloading());
        // Partial progress can only appear while the server is holding the second halves, so this
        // proves the transfer is mid-way.
        waitFor(this::showsPartProgress);
        rest.countDown();
        waitFor(() -> broadcasts.contains("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        assertFalse(DownloadService.isDownloading());
        DictionaryManager dm = DictionaryManager.getInstance(app);
        for (String name : FILES)
            assertArrayEquals(served.get("/sample/" + name), Files.readAllBytes(new File(dm.getDownloadPath() + "/sample", name).toPath()));
        assertTrue(dm.hasDictionary("sample"));
        dm.selectPrimary();
        // selectPrimary opens the downloaded files, and the sample dictionary has 32 entries.
        assertEquals(32, dm.getEntryCount());
    }

    @Test
    public void stoppedDownloadStops() throws Exception {
        command("com.fenlerel.msdict.RESUME");
        waitFor(this::showsPartProgress);
        // STOP is sent while the server still holds the second halves.
        command("com.fenlerel.msdict.STOP");
        assertFalse(DownloadService.isDownloading());
        rest.countDown();
        // Gives the released handlers time to send the rest, so a completion, if one were coming,
        // would have been broadcast by now.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.contains("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        // No notification showing partial progress is left after the stop.
        assertFalse(showsPartProgress());
    }
}
