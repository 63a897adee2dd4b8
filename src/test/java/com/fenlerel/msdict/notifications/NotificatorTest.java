package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        int startDay = SerialManager.currentDay() - 1;
        Notificator.scheduleAll(app, startDay);
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1201));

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

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WordOfDayFragment);
    }
}
