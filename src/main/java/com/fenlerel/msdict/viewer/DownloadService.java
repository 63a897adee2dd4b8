/*
 * Runs the dictionary download in response to intent actions, with Downloader reporting back
 * through the listener methods. startDownload queues every file and gives each an entry in
 * progress, and pending counts the files not yet completed. The running flag gates the callbacks,
 * so events that arrive after finish are dropped. Starting, finishing and every callback are
 * synchronized on the service, so callbacks from another thread wait until all files are queued.
 */
package com.fenlerel.msdict.viewer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlerel.msdict.index.core.util.PathUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads each dictionary's files (HEADER, REC_0 and REC_1) from the download server (setting
 * "download_server", by default R.string.download_server) as &lt;server&gt;&lt;data file&gt;/&lt;name&gt;
 * into the dictionary's folder under the download path, where the app opens it. START reports the
 * size (DB_SIZE) for the user to confirm with RESUME; STOP cancels. Progress shows in a
 * notification, and DOWNLOAD_COMPLETED is broadcast once every file is in.
 */
public class DownloadService extends Service implements Downloader.DownloadListener {
    private static final int NOTIFICATION_ID = 7;
    /**
     * Static and volatile so that isDownloading can read it from any thread without the service's
     * lock.
     */
    private static volatile boolean running;

    private Downloader downloader;
    /**
     * Holds {total size, bytes downloaded} for each file; files that have not reported yet hold
     * {0, 0} and add nothing to the sums.
     */
    private final Map<File, long[]> progress = new HashMap<>();
    private int pending;
    private int lastPercent;

    public static boolean isDownloading() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if ("com.fenlerel.msdict.START".equals(action)) {
            long size = 0;
            for (DictionaryInfo info : DictionaryManager.getInstance(this).getDictionaries())
                size += info.getSize();
            broadcast(new Intent("com.fenlerel.msdict.intent.action.DB_SIZE").putExtra("extra-db-size", size));
        } else if ("com.fenlerel.msdict.RESUME".equals(action) && !running) {
            startDownload();
        } else if ("com.fenlerel.msdict.STOP".equals(action)) {
            finish();
        }
        return START_NOT_STICKY;
    }

    private synchronized void startDownload() {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("download_server", getString(R.string.download_server));
        downloader = new Downloader(this);
        progress.clear();
        // -1 matches no real percentage, so the first progress event always posts the
        // notification, even at 0%.
        lastPercent = -1;
        running = true;
        try {
            for (DictionaryInfo info : dm.getDictionaries()) {
                for (String name : new String[]{"HEADER", "REC_0", "REC_1"}) {
                    File file = new File(dm.getDownloadPath() + PathUtils.toFolderName(info.getUrl()), name);
                    progress.put(file, new long[2]);
                    downloader.start(new URL(server + info.getDataFile() + "/" + name), file);
                }
            }
            pending = progress.size();
        } catch (IOException e) {
            // If anything in the loop throws IOException (a bad URL gives MalformedURLException),
            // onFailed with a null path cancels every file already started.
            onFailed(null, e);
        }
    }

    private synchronized void finish() {
        if (downloader != null)
            downloader.cancelAll();
        // Cleared before the callbacks check it, so late onProgress and onCompleted events from
        // cancelled files are ignored.
        running = false;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public synchronized void onProgress(File path, long totalSize, long downloadedSize) {
        if (!running)
            return;
        progress.put(path, new long[]{totalSize, downloadedSize});
        long total = 0, done = 0;
        for (long[] p : progress.values()) {
            total += p[0];
            done += p[1];
        }
        // For example, sizes 200 and 300 with 100 and 50 downloaded give 150*100/500 = 30. A file
        // that reports its size later raises the total, so the percentage can fall.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        // The notification is rebuilt only when the whole percentage changes.
        if (percent == lastPercent)
            return;
        lastPercent = percent;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_download")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.download_progress_title))
                .setProgress(100, percent, false)
                .setOngoing(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onStarted() {
    }

    @Override
    public synchronized void onCompleted(File path) {
        // finish runs before the broadcast, so running is already false when receivers react.
        if (running && --pending == 0) {
            finish();
            broadcast(new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        }
    }

    @Override
    public synchronized void onFailed(File path, Throwable cause) {
        // One failed file stops all the files; path is null when the failure comes from
        // startDownload.
        finish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }
}
