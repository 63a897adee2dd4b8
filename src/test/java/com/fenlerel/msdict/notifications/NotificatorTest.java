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
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.WordOfDayFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    private static final String WOTD = "com.fenlerel.msdict.intent.action.WOTD";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wordOfTheDayIsScheduledAndOpensTheWord() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 500 && DictionaryManager.getInstance(app).getCurrentDictionaryCode() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
        for (int i = 0; i < 500 && notification == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(manager).getNotification(WOTD, 1);
            Thread.sleep(10);
        }
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WOTD, open.getAction());

        main.newIntent(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WordOfDayFragment);
    }
}
