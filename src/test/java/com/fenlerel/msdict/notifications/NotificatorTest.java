/*
 * Runs the notification receiver under Robolectric against the app's main activity and the sample
 * dictionary. The tests wait for background work by idling the main looper in short sleep loops.
 * They check which JobScheduler jobs are pending, then call Notificator.onReceive as a fired job
 * would, and inspect the posted notification and the intent it opens. fetched writes a
 * remote-config answer into the files folder before the receiver runs, and fire and receive drive
 * the start-then-fire sequence.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.WordOfDayFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    /**
     * Serves both as the tag of the word-of-the-day notification and as the action of the intent
     * it opens.
     */
    private static final String WOTD = "com.fenlerel.msdict.intent.action.WOTD";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wordOfTheDayIsScheduledAndOpensTheWord() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 500 times, 10 ms apart, until a current dictionary is set; idling the looper
        // runs callbacks posted by the loading threads.
        for (int i = 0; i < 500 && DictionaryManager.getInstance(app).getCurrentDictionaryCode() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // startDay is one day before today; the same value is passed in the fired intent's
        // INSTALL_DAY extra.
        int startDay = SerialManager.currentDay() - 1;
        Notificator.scheduleAll(app, startDay);
        // The sample is no premium dictionary: its word-of-the-day job stays behind that check, and
        // the non-premium daily wake-up is scheduled instead.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull(jobs.getPendingJob(1201));
        assertNotNull(jobs.getPendingJob(1200));

        // What the job sends when it fires.
        new Notificator().onReceive(app, new Intent(app, Notificator.class)
                .setAction(Notificator.NotificationType.WOTD.toString()).putExtra("INSTALL_DAY", startDay));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // The receiver may post later, so this polls up to 500 times for the notification with tag
        // WOTD and id 1.
        for (int i = 0; i < 500 && notification == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(manager).getNotification(WOTD, 1);
            Thread.sleep(10);
        }
        assertNotNull(notification);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent, which is
        // then delivered to the running activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WOTD, open.getAction());

        main.newIntent(open);
        shadowOf(Looper.getMainLooper()).idle();
        // The delivered intent must put a WordOfDayFragment into the details pane.
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WordOfDayFragment);
    }

    /** Writes the config server's answer for today, which the next Notificator fetch brings. */
    private void fetched(String entries) throws Exception {
        Calendar day = Calendar.getInstance();
        // The date is year-month-day with a 1-based month and no zero padding; it replaces each
        // TODAY in entries.
        String today = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DATE);
        // Wraps the entries in a defaultsMap element and writes them to the remote-config fetched
        // file in the app's files folder.
        Files.write(new File(app.getFilesDir(), FirebaseRemoteConfig.FETCHED_FILE).toPath(),
                ("<defaultsMap>" + entries.replace("TODAY", today) + "</defaultsMap>").getBytes());
    }

    /** After a start, where the store answers unpaid, the daily wake-up fetches and schedules the job the config makes due; then that job fires. */
    private void fire(Notificator.NotificationType type, int job) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The main activity is started first; then the None type plays the daily wake-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        receive(Notificator.NotificationType.None);
        // The wake-up must have scheduled the given job id before its type is fired.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(job));
        receive(type);
    }

    private void receive(Notificator.NotificationType type) throws Exception {
        new Notificator().onReceive(app, new Intent(app, Notificator.class).setAction(type.toString()));
        // Loops at least 100 times, and up to 500 while the dictionary is not loaded, idling the
        // looper every 10 ms.
        for (int i = 0; i < 100 || !DictionaryManager.getInstance(app).isLoaded() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aFetchedBulkPromoIsNotifiedAndOpensItsScreen() throws Exception {
        // With the bulk date set to today, the wake-up schedules job 1203, and firing it posts
        // notification id 2.
        fetched("<entry><key>bulk_notification_date</key><value>TODAY</value></entry>"
                + "<entry><key>bulk_notification_title</key><value>Spring sale</value></entry>"
                + "<entry><key>bulk_notification_text</key><value>Premium at 30% off</value></entry>"
                + "<entry><key>bulk_notification_target_screen</key><value>premium</value></entry>");
        fire(Notificator.NotificationType.Bulk, 1203);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        // The notification's saved intent starts BulkNotificationActivity, which must show the
        // fetched title.
        BulkNotificationActivity screen = Robolectric.buildActivity(BulkNotificationActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Spring sale", screen.getTitle().toString());
    }

    /** Facebook fails to fill, so the combined type goes on to AdMob, which fails too: no notification. */
    @Test
    public void aFetchedAdNotificationEndsOnTheAdNetworksNoFill() throws Exception {
        fetched("<entry><key>ad_notification_enabled</key><value>true</value></entry>"
                + "<entry><key>ad_notification_date</key><value>TODAY</value></entry>"
                + "<entry><key>ad_notification_type</key><value>combined</value></entry>");
        fire(Notificator.NotificationType.Ad, 1205);
        // The receive date is stored even though no notification is posted.
        assertNotNull(app.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).getString("last-ad-received-on", null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
