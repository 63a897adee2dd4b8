/*
 * Works out each day which notification kinds are due, schedules one delivery per kind, and posts
 * the notification when the broadcast arrives. scheduleAll runs scheduleIfDue for each kind. That
 * method checks isDue for today and tomorrow, picks a trigger time, records the chosen date in the
 * "preference-notifications" store, and hands the time to AlarmManager below API 26 or to
 * NotificatorJobService from API 26 on. When the alarm fires, onReceive refreshes Firebase Remote
 * Config, and handleAction shows the matching notification and then calls scheduleAll again, so
 * each delivery plans the next. Stored dates are "year-month-day" strings with a zero-based month,
 * and Remote Config supplies the promo and ad dates, texts and switches.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.d;
import com.facebook.ads.l;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AdActivityAdMob;
import com.fenlerel.monetization.AdActivityFacebook;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.NativeAdStore;
import com.fenlerel.msdict.ads.AdAvailability;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.daily.DailyArticle;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the broadcast receiver for the pre-API 26 alarms and as the AdManager callback for AdMob
 * loads. Every scheduling helper is static, while showing a notification needs an instance.
 */
public class Notificator extends BroadcastReceiver implements AdManager.AdCallback {
  /**
   * startDay is the day that relative day indexes are measured from. Request codes 1 to 5 here
   * must match channelIdFor(int) and stay distinct, because the pre-API 26 alarm for each kind is
   * keyed by its code.
   */
  public static void scheduleAll(Context context, int startDay) {
    MSDictApp.updateTapToTranslateService(context);
    // Channels are created again on each call, before anything is scheduled, so the ids from
    // channelIdFor exist when a notification is posted on API 26 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannels(context);
    }

    scheduleIfDue(context, startDay, NotificationType.WOTD, "last-wotd-received-on", 1);
    scheduleIfDue(context, startDay, NotificationType.Bulk, "last-bulk-received-on", 2);
    scheduleIfDue(context, startDay, NotificationType.Ad, "last-ad-received-on", 3);
    scheduleIfDue(context, startDay, NotificationType.Trial, "last-trial-received-on", 4);
    scheduleIfDue(context, startDay, NotificationType.Personal, "last-personal-received-on", 5);

    // The None kind has no content of its own: isDue is always true for it, and handleAction shows
    // nothing for it. Its daily 8:00 delivery therefore only reruns scheduleAll, and it is planned
    // only for non-premium users. Its null preference name makes wasReceivedOn report true, and -1
    // is its request code.
    DictionaryManager manager = DictionaryManager.getInstance(context);
    if (!manager.isPremium()) {
      scheduleIfDue(context, startDay, NotificationType.None, null, -1);
    }
  }

  /**
   * Used by postponeTrial to store a day index as a date. The index becomes midnight UTC of that
   * day in millis, is read in the local calendar and is written in the formatDate form; for
   * example, index 1 gives 86,400,000 ms.
   */
  private static String dayIndexToDateString(int dayIndex) {
    long startMillis = dayIndex * 1000L * 3600L * 24L;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startMillis);
    return formatDate(calendar);
  }

  /**
   * Gives the channel names used on API 26 and above. None has no case and falls through to the
   * empty title, but createChannels never asks for it.
   */
  private static String titleFor(NotificationType type) {
    String title = "";

    switch (type) {
      case Bulk:
        return "Special Promo";
      case Trial:
        return "Trial Information";
      case WOTD:
        return "Word";
      case Personal:
        return "Promo";
      case Ad:
        return "_";
    }

    return title;
  }

  /**
   * The channel id comes from channelIdFor(type), so channelIdFor(int) must produce the same
   * string for a posted notification to land in this channel.
   */
  private static NotificationChannel createChannel(NotificationType type) {
    String channelId = channelIdFor(type);
    String name = titleFor(type);
    int importance = importanceFor(type);
    return new NotificationChannel(channelId, name, importance);
  }

  /**
   * Builds a separate low-importance channel with no sound. It is created next to the notification
   * channels, but nothing in this class posts to it.
   */
  private static NotificationChannel createDownloadChannel() {
    String channelId = "channel_download";
    String name = "Download Database";
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
    notificationChannel.setSound(null, null);
    return notificationChannel;
  }

  /**
   * getSystemService can return null, and in that case no channel is created.
   */
  private static void createChannels(Context context) {
    NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (notificationManager != null) {
      List<NotificationChannel> notificationChannels = new ArrayList<>();

      notificationChannels.add(createChannel(NotificationType.WOTD));
      notificationChannels.add(createChannel(NotificationType.Bulk));
      notificationChannels.add(createChannel(NotificationType.Personal));
      notificationChannels.add(createChannel(NotificationType.Trial));
      notificationChannels.add(createChannel(NotificationType.Ad));

      notificationChannels.add(createDownloadChannel());

      notificationManager.createNotificationChannels(notificationChannels);
    }
  }

  /**
   * Only bulk promos get high importance; every other kind, Ad included, uses the default.
   */
  private static int importanceFor(NotificationType type) {
    if (type.equals(NotificationType.Bulk)) {
      return NotificationManager.IMPORTANCE_HIGH;
    }
    return NotificationManager.IMPORTANCE_DEFAULT;
  }

  /**
   * Relies on the enum constant names, so Bulk gives "channel_Bulk"; renaming a constant changes
   * the channel id.
   */
  private static String channelIdFor(NotificationType type) {
    return "channel_" + type.toString();
  }

  /**
   * Writes Calendar.MONTH as it is, so months are zero-based: the twelfth day of the first month
   * becomes the year followed by "-0-12". wasReceivedOn, isScheduledFor and parseDayIndex with
   * fixedMonth true read this form back.
   */
  private static String formatDate(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    return "" + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DATE);
  }

  /**
   * Picks at most one trigger time for a kind, with -1 meaning nothing is scheduled. If the kind
   * is due today, today's date is not yet recorded as scheduled, and its hour is still ahead, the
   * time is today at that hour. If the hour has passed but nothing of that kind was received
   * today, the time is 30 minutes from now. Otherwise the time is tomorrow at its hour, if the
   * kind is due tomorrow.
   */
  private static void scheduleIfDue(Context context, int startDay, NotificationType type, String defaultsPrefName, int requestCode) {
    long triggerAtMillis = -1L;

    int currentDay = SerialManager.currentDay();
    // The index is relative to the start day: currentDay 100 with startDay 93 gives dayIndex 7 and
    // nextDayIndex 8.
    int dayIndex = currentDay - startDay;

    // Bulk and Ad notifications are tied to an absolute day, not to days since install
    if (type == NotificationType.Bulk || type == NotificationType.Ad) {
      dayIndex = currentDay;
    }
    int nextDayIndex = dayIndex + 1;

    // When today's date is already recorded as scheduled, this branch is skipped, and the else-if
    // below may plan tomorrow instead.
    if (isDue(context, dayIndex, type) && !isScheduledFor(context, Calendar.getInstance(), type)) {
      boolean beforeScheduledTime = isBeforeScheduledTime(type);

      if (beforeScheduledTime) {
        triggerAtMillis = todayTimeFor(type);
      }
      else {
        boolean wasReceived = wasReceivedOn(context, Calendar.getInstance(), defaultsPrefName);

        if (!wasReceived) {
          // 1000 * 60 * 30 is 1,800,000 ms, which fits in an int; the addition is done in long
          // because getTimeInMillis returns a long.
          int scheduleMillis = 1000 * 60 * 30;
          triggerAtMillis = Calendar.getInstance().getTimeInMillis() + scheduleMillis;
        }
        else if (isDue(context, nextDayIndex, type)) {
          triggerAtMillis = tomorrowTimeFor(type);
        }
      }
    }
    else if (isDue(context, nextDayIndex, type)) {
      triggerAtMillis = tomorrowTimeFor(type);
    }

    if (triggerAtMillis != -1L) {
      scheduleNotification(context, startDay, triggerAtMillis, type, requestCode);
    }
  }

  /**
   * Returns today at the kind's hour: 8 for WOTD and None, 11 for Ad, and 10 for the rest. Only
   * the minute is cleared, so seconds and milliseconds carry over from the current time.
   */
  private static long todayTimeFor(NotificationType type) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.MINUTE, 0);

    int hour = 10;
    switch(type) {
      case Bulk:
        break;
      case Trial:
        break;
      case WOTD:
        hour = 8;
        break;
      case Personal:
        break;
      case None:
        hour = 8;
        break;
      case Ad:
        hour = 11;
        break;
    }
    calendar.set(Calendar.HOUR_OF_DAY, hour);

    return calendar.getTimeInMillis();
  }

  /**
   * Uses the same hours as todayTimeFor, one calendar day later; adding to DAY_OF_MONTH rolls over
   * month and year ends.
   */
  private static long tomorrowTimeFor(NotificationType type) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MINUTE, 0);

    int hour = 10;
    switch(type) {
      case Bulk:
        break;
      case Trial:
        break;
      case WOTD:
        hour = 8;
        break;
      case Personal:
        break;
      case None:
        hour = 8;
        break;
      case Ad:
        hour = 11;
        break;
    }
    calendar.set(Calendar.HOUR_OF_DAY, hour);

    return calendar.getTimeInMillis();
  }

  /**
   * True means the kind counts as received today. A null context or name, an unparsable stored
   * value, or a stored date equal to calendar's all give true. Only a different stored date, or no
   * stored date for the ad and bulk names, gives false.
   */
  private static boolean wasReceivedOn(Context context, Calendar calendar, String defaultsPrefName) {
    if (context == null || defaultsPrefName == null) {
      return true;
    }

    SharedPreferences prefs = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE);
    String lastReceivedOn = prefs.getString(defaultsPrefName, "");

    boolean receivedToday = true;

    // The stored value comes from saveDate with a zero-based month, matching Calendar.MONTH, so
    // the fields can be compared directly.
    if (!TextUtils.isEmpty(lastReceivedOn)) {
      String[] dateParts = lastReceivedOn.split("-");
      try {
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]);
        int day = Integer.parseInt(dateParts[2]);

        if (year != calendar.get(Calendar.YEAR)
                || month != calendar.get(Calendar.MONTH)
                || day != calendar.get(Calendar.DATE)) {
          receivedToday = false;
        }
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
    else {
      if (defaultsPrefName.equals("last-ad-received-on")
              || defaultsPrefName.equals("last-bulk-received-on")) {
        receivedToday = false;
      }
    }

    return receivedToday;
  }

  /**
   * Compares the clock against today's time for the kind: 9:30 is before the 10:00 bulk time but
   * after the 8:00 WOTD time.
   */
  private static boolean isBeforeScheduledTime(NotificationType type) {
    long scheduledTime = todayTimeFor(type);
    long timeInMillis = System.currentTimeMillis();
    if (timeInMillis < scheduledTime) {
      return true;
    }

    return false;
  }

  /**
   * The target date is recorded first, so a scheduleAll that runs on the trigger's date sees it
   * through isScheduledFor. Below API 26, an alarm broadcasts back to this receiver with the kind
   * as its action. From API 26 on, the same values go to NotificatorJobService.
   */
  private static void scheduleNotification(Context context, int startDay, long triggerAtMillis, NotificationType type, int requestCode) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(triggerAtMillis);

    saveScheduledFor(context, calendar, type);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      int flag = PendingIntent.FLAG_UPDATE_CURRENT;
      Intent intent = new Intent(context, Notificator.class);
      intent.setAction(type.toString());
      intent.putExtra("INSTALL_DAY", startDay);
      intent.putExtra("not_used_request_code", requestCode);
      // The request code keeps each kind's PendingIntent separate. The same code reuses one
      // PendingIntent, and cancel drops any alarm already set for it before the new time is set.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flag);

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);

      // setExact exists from API 19 on; earlier versions use set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.RTC, triggerAtMillis, pendingIntent);
      } else {
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
      }
    } else {
      NotificatorJobService.scheduleNotification(context, startDay, triggerAtMillis, type);
    }
  }

  /**
   * True only when the stored "<type>-scheduled-for" date equals calendar's date; a missing or
   * unparsable value gives false.
   */
  private static boolean isScheduledFor(Context context, Calendar calendar, NotificationType type) {
    if (context == null || type == null) {
      return false;
    }

    String defaultsPrefName = type.toString() + "-scheduled-for";
    SharedPreferences prefs = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE);
    String scheduledFor = prefs.getString(defaultsPrefName, "");
    boolean scheduledDateReached = false;

    if (!TextUtils.isEmpty(scheduledFor)) {
      String[] dateParts = scheduledFor.split("-");
      try {
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]);
        int day = Integer.parseInt(dateParts[2]);

        if (year != calendar.get(Calendar.YEAR)
                || month != calendar.get(Calendar.MONTH)
                || day != calendar.get(Calendar.DATE)) {
        }
        else {
          scheduledDateReached = true;
        }
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }

    return scheduledDateReached;
  }

  /**
   * The key is the enum name plus "-scheduled-for", for example "WOTD-scheduled-for". commit
   * writes synchronously, so the value is stored before the alarm is set.
   */
  private static void saveScheduledFor(Context context, Calendar calendar, NotificationType type) {
    if (context == null || calendar == null || type == null) {
      return;
    }

    String defaultsPrefName = type.toString() + "-scheduled-for";
    SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE).edit();

    editor.putString(defaultsPrefName,
            formatDate(calendar));
    editor.commit();
  }

  /**
   * Writes the same zero-based month form as formatDate; a null context or date, or an empty name,
   * writes nothing.
   */
  private static void saveDate(Context context, Calendar date, String defaultsPrefName) {
    if (context == null || date == null || TextUtils.isEmpty(defaultsPrefName)) {
      return;
    }

    SharedPreferences prefs = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(defaultsPrefName,
            date.get(Calendar.YEAR)
                    + "-"
                    + date.get(Calendar.MONTH)
                    + "-"
                    + date.get(Calendar.DATE));
    editor.commit();
  }

  /**
   * currentDayIndex is the absolute day here, because scheduleIfDue replaces the relative index
   * for Ad. The ad is due only when Remote Config enables it, the edition is not ad-free, the user
   * has no access unless isWordNet is true, and the day equals the configured
   * "ad_notification_date".
   */
  public static boolean isAdDue(Context context, int currentDayIndex) {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    boolean enabled = remoteConfig.getBoolean("ad_notification_enabled");
    return enabled
            && !MSDictApp.isAdFreeEdition(context)
            && !(MSDictApp.hasAccess(context) && !MSDictApp.isWordNet(context))
            && currentDayIndex == getAdDayIndex();
  }

  /**
   * A "promo" bulk type with an empty "bulk_notification_inapp" is never due. Otherwise the bulk
   * promo is due on the configured "bulk_notification_date" for users without access.
   */
  public static boolean isBulkDue(Context context, int currentDayIndex) {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    String type = remoteConfig.getString("bulk_notification_type");
    String activity = remoteConfig.getString("bulk_notification_inapp");
    boolean promo = false;
    boolean hasInAppTarget = false;
    if (type != null && type.equals("promo")) {
      promo = true;
    }
    if (!TextUtils.isEmpty(activity)) {
      hasInAppTarget = true;
    }
    if (promo && !hasInAppTarget) {
      return false;
    }
    return currentDayIndex == getBulkDayIndex() && !MSDictApp.hasAccess(context);
  }

  /**
   * A personal promo is due on every days-th relative day, skipping day 0, for users without
   * access, and never on a bulk day. With the default interval of 7, days 7, 14 and 21 qualify.
   * The bulk check is given getStartDay() plus the passed index.
   */
  public static boolean isPersonalDue(Context context, int currentDayIndex) {
    boolean isBulkDue = isBulkDue(context, currentDayIndex(context, currentDayIndex));
    int days = 7;

    // Keeps 7 when the Remote Config value cannot be read as a long.
    try {
      days = (int) FirebaseRemoteConfig.getInstance().getLong("personal_promo_interval");
    } catch (Exception e) {
      Log.e("Notificator", "Error parsing personal promo interval");
    }

    return !MSDictApp.hasAccess(context) && (currentDayIndex != 0) && ((currentDayIndex % days) == 0) && !isBulkDue;
  }

  /**
   * The promo is on when a "promo" bulk is due today, or otherwise when a personal promo is due
   * for the number of days used.
   */
  public static boolean isPromoEnabled(Context context) {
    boolean enabled = false;
    SerialManager serialManager = SerialManager.getInstance();

    if (isBulkDue(context, SerialManager.currentDay())) {
      FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
      String type = remoteConfig.getString("bulk_notification_type");
      if (type.equals("promo")) {
        enabled = true;
      }
    }
    else if (serialManager != null) {
      if (isPersonalDue(context, serialManager.getDaysUsed())) {
        enabled = true;
      }
    }

    return enabled;
  }

  /**
   * Remote Config dates use a one-based month, hence fixedMonth false.
   */
  private static int getAdDayIndex() {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    return parseDayIndex(remoteConfig.getString("ad_notification_date"), false);
  }

  private static int getBulkDayIndex() {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    return parseDayIndex(remoteConfig.getString("bulk_notification_date"), false);
  }

  /**
   * Converts "year-month-day" into whole days since the epoch. fixedMonth true takes the month as
   * already zero-based, as formatDate writes it, while false subtracts one. Setting noon keeps the
   * local date inside the same UTC day for time zones up to 12 hours away, so the division lands
   * on that date. Anything other than three numeric parts returns 0.
   */
  private static int parseDayIndex(String dateStr, boolean fixedMonth) {
    String[] dateParts = dateStr.split("-");

    if (dateParts.length == 3) {
      try {
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]);
        int day = Integer.parseInt(dateParts[2]);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, fixedMonth ? month : month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        long millis = calendar.getTimeInMillis();
        return (int) (millis / (3600L * 24L * 1000L));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return 0;
  }

  /**
   * Adds the passed value to SerialManager's start day, or returns -1 when SerialManager has no
   * instance after initialize. With dayIndex = currentDay - startDay from scheduleIfDue, and
   * startDay equal to getStartDay(), the sum is currentDay again.
   */
  private static int currentDayIndex(Context context, int startDay) {
    SerialManager.initialize(context);
    int daysUsed = -1;
    if (SerialManager.getInstance() != null) {
      daysUsed = SerialManager.getInstance().getStartDay() + startDay;
    }
    return daysUsed;
  }

  /**
   * Applies only to offline users without access. The trial is due when exactly 0, 3 or 27 days
   * are left to expiry; for example, expiryDays 30 on dayIndex 27 leaves 3. It is also due on a
   * day recorded by postponeTrial. A due trial gives way to a bulk or personal promo on the same
   * day and is moved to the next day.
   */
  private static boolean isTrialDue(Context context, int dayIndex) {
    int currentDayIndex = currentDayIndex(context, dayIndex);

    boolean offline = DictionaryManager.getInstance(context).isOffline();

    if (offline && !MSDictApp.hasAccess(context)) {
      int expiryDays = DictionaryManager.getInstance(context).getExpiryDays();
      int daysToExpiry = expiryDays - dayIndex;

      boolean due;

      switch (daysToExpiry) {
        case 0:
        case 3:
        case 27:
          due = true;
          break;
        default:
          due = isTrialPostponed(context, currentDayIndex);
      }

      if (due) {
        boolean bulkDue = isBulkDue(context, currentDayIndex);
        boolean personalDue = isPersonalDue(context, dayIndex);
        boolean show = !(bulkDue || personalDue);
        if (show) {
          return true;
        }
        // Stores the next absolute day, so isTrialPostponed finds it tomorrow even when
        // daysToExpiry then matches none of the fixed values.
        postponeTrial(context, currentDayIndex + 1);
      }
    }

    return false;
  }

  /**
   * Keeps a single postponed day; each call overwrites the previous one.
   */
  private static void postponeTrial(Context context, int dayIndex) {
    SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE).edit();

    editor.putString("postpone-trial-for", dayIndexToDateString(dayIndex));
    editor.commit();
  }

  /**
   * Reads the stored date back with fixedMonth true, because dayIndexToDateString writes a
   * zero-based month. Returns true only when it matches dayIndex, and false when nothing is
   * stored.
   */
  private static boolean isTrialPostponed(Context context, int dayIndex) {
    SharedPreferences prefs = context.getSharedPreferences("preference-notifications",
            Context.MODE_PRIVATE);

    String postponedFor = prefs.getString("postpone-trial-for", "");

    boolean postponed = true;

    if (!TextUtils.isEmpty(postponedFor)) {
      int postponedForIndex = parseDayIndex(postponedFor, true);
      if (postponedForIndex != dayIndex) {
        postponed = false;
      }
    } else {
      postponed = false;
    }

    return postponed;
  }

  /**
   * The word of the day goes to premium users on every relative day except the first.
   */
  private static boolean isWotdDue(Context context, int dayIndex) {
    boolean firstDay = dayIndex == 0;
    return DictionaryManager.getInstance(context).isPremium() && !firstDay;
  }

  /**
   * Dispatches to the check for each kind, and None is always due. Bulk and Ad expect an absolute
   * day index and the other kinds a relative one, as scheduleIfDue passes them.
   */
  public static boolean isDue(Context context, int dayIndex, NotificationType type) {
    boolean due = false;

    switch (type) {
      case Bulk:
        due = isBulkDue(context, dayIndex);
        break;
      case Trial:
        due = isTrialDue(context, dayIndex);
        break;
      case WOTD:
        due = isWotdDue(context, dayIndex);
        break;
      case Personal:
        due = isPersonalDue(context, dayIndex);
        break;
      case None:
        due = true;
        break;
      case Ad:
        due = isAdDue(context, dayIndex);
        break;
    }

    return due;
  }

  /**
   * Maps the request codes used in scheduleAll and showNotification back to the ids built by
   * channelIdFor(type). Any other code yields "channel_", which matches no created channel.
   */
  private static String channelIdFor(int requestCode) {
    String channelId = "channel_";

    switch (requestCode) {
      case 1:
        channelId += NotificationType.WOTD.toString();
        break;
      case 2:
        channelId += NotificationType.Bulk.toString();
        break;
      case 3:
        channelId += NotificationType.Ad.toString();
        break;
      case 4:
        channelId += NotificationType.Trial.toString();
        break;
      case 5:
        channelId += NotificationType.Personal.toString();
        break;
    }

    return channelId;
  }

  /**
   * Constant names double as alarm actions, preference key prefixes and channel id suffixes, so
   * renaming one breaks stored keys and channels.
   */
  public enum NotificationType {
    Trial,
    Personal,
    Bulk,
    Ad,
    WOTD,
    None
  }

  /**
   * Loads the bulk promo picture off the calling thread, then posts the notification through a
   * Handler. new Handler() binds to the Looper of the thread that creates this object, so that
   * thread must have one, and the notify call runs back on it.
   */
  private class BigPictureThread extends Thread {
    private Context context;
    private NotificationCompat.Builder builder;
    private CharSequence text;
    private Handler handler;

    private BigPictureThread(Context context,
                             NotificationCompat.Builder builder,
                             CharSequence text) {
      this.context = context;
      this.builder = builder;
      this.text = text;
      this.handler = new Handler();
    }

    @Override
    public void run() {
      addBigPicture(builder, text);
      handler.post(new Runnable() {
        @Override
        public void run() {
          NotificationManager manager = (NotificationManager)
                  context.getSystemService(Context.NOTIFICATION_SERVICE);
          // Posts under id 2 with no tag, unlike the tagged notify in showNotification.
          manager.notify(2, builder.build());
        }
      });
    }

    /**
     * Adds a picture only when "bulk_notification_big_picture" is set and the API level is not 18.
     * The image is loaded scaled to 400 by 256 dp. If the URL is malformed or no bitmap comes
     * back, the builder stays as it is and the plain notification is still posted.
     */
    private void addBigPicture(NotificationCompat.Builder builder, CharSequence text) {
      String bigPicture = FirebaseRemoteConfig.getInstance().getString("bulk_notification_big_picture");
      if (!TextUtils.isEmpty(bigPicture) && Build.VERSION.SDK_INT != 18) {
        URL bigPictureUrl = null;
        try {
          bigPictureUrl = new URL(bigPicture);
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }
        if (bigPictureUrl != null) {
          NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
          Bitmap scaledBigPicture = AdManager.loadBitmap(bigPictureUrl,
                  (int) DisplayUtils.dpToPx(400),
                  (int) DisplayUtils.dpToPx(256));
          if (scaledBigPicture != null) {
            style.bigPicture(scaledBigPicture);
            style.setSummaryText(text);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
          }
        }
      }
    }
  }

  /**
   * Loads the ad image off the calling thread and hands it to showAdNotification on the thread
   * that created the Handler.
   */
  private class AdImageThread extends Thread {
    private Context context;
    private l ad;
    private Handler handler;

    private AdImageThread(Context context, l ad) {
      this.context = context;
      this.handler = new Handler();
      this.ad = ad;
    }

    @Override
    public void run() {
      Bitmap bitmap = loadBitmap();
      handler.post(new Runnable() {
        @Override
        public void run() {
          showAdNotification(context, ad, bitmap);
        }
      });
    }

    /**
     * Takes the URL string from e(), or from f() when that gives none, and loads it at 100 by 100.
     * A missing or malformed URL returns null, which is then passed as the large icon.
     */
    private Bitmap loadBitmap() {
      String url = null;

      if (ad.e() != null) {
        url = ad.e().a();
      }

      if (url == null && ad.f() != null) {
        url = ad.f().a();
      }

      Bitmap bitmap = null;

      if (url != null) {
        URL adBitmapUrl = null;
        try {
          adBitmapUrl = new URL(url);
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
        }
        if (adBitmapUrl != null) {
          bitmap = AdManager.loadBitmap(adBitmapUrl, 100, 100);
        }
      }

      return bitmap;
    }
  }

  /**
   * Runs after Remote Config is refreshed. The action names the kind scheduled by
   * scheduleNotification, and INSTALL_DAY carries the start day, defaulting to 0. Every known
   * action, None included, ends by running scheduleAll, so each delivery plans the next; unknown
   * actions stop here without rescheduling.
   */
  private void handleAction(Context context, Intent intent) {
    String action = intent.getAction();
    int startDay = intent.getIntExtra("INSTALL_DAY", 0);

    if (isUnknownAction(action)) {
      return;
    }

    if (action.equals(NotificationType.Bulk.toString())) {
      showBulk(context);
    }
    else if (action.equals(NotificationType.Trial.toString())) {
      handleTrial(context);
    }
    else if (action.equals(NotificationType.Personal.toString())) {
      showPersonal(context);
    }
    else if (action.equals(NotificationType.Ad.toString())) {
      handleAdType(context);
    }
    else if (action.equals(NotificationType.WOTD.toString())) {
      // Failures while choosing the word are caught, so the rescheduling below still runs.
      try {
        showWordOfTheDay(context);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    scheduleAll(context, startDay);
  }

  private boolean isUnknownAction(String action) {
    return !(NotificationType.Ad.toString().equals(action)
            || NotificationType.Bulk.toString().equals(action)
            || NotificationType.Trial.toString().equals(action)
            || NotificationType.Personal.toString().equals(action)
            || NotificationType.WOTD.toString().equals(action)
            || NotificationType.None.toString().equals(action));
  }

  /**
   * Shown only to users with neither access nor a subscription, with the Remote Config body
   * wrapped in bold. saveDate marks the bulk as received today, which stops wasReceivedOn from
   * asking for a retry 30 minutes later.
   */
  private void showBulk(Context context) {
    if (!MSDictApp.hasAccess(context) && !MSDictApp.isSubscribedUser(context)) {
      FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
      String title = config.getString("bulk_notification_title");
      Spanned text = Html.fromHtml("<b>" + config.getString("bulk_notification_text") + "</b>");

      showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BULK_PROMO", 2);
      saveDate(context, Calendar.getInstance(), "last-bulk-received-on");
      AnalyticsLogger.logNotificationShow(context, "Bulk");
    }
    else {
      AnalyticsLogger.logNotificationNotShown(context, "Bulk", "Registered");
    }
  }

  /**
   * Besides the access checks, a personal promo gives way to a bulk promo due on the absolute
   * current day, and the reason it was not shown is logged.
   */
  private void showPersonal(Context context) {
    if (!MSDictApp.hasAccess(context) && !MSDictApp.isSubscribedUser(context)) {
      FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
      if (!isDue(context, SerialManager.currentDay(), NotificationType.Bulk)) {
        String title = config.getString("personal_promo_title");
        Spanned text = Html.fromHtml("<b>" + config.getString("personal_promo_body") + "</b>");
        showNotification(context, title, text, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);
        saveDate(context, Calendar.getInstance(), "last-personal-received-on");
        AnalyticsLogger.logNotificationShow(context, "Personal");
      }
      else {
        AnalyticsLogger.logNotificationNotShown(context, NotificationType.Personal.toString(),
                "Bulk_Shown");
      }
    }
    else {
      AnalyticsLogger.logNotificationNotShown(context, NotificationType.Personal.toString(),
              "Registered");
    }
  }

  /**
   * Builds and posts a notification that opens an activity with the given action. requestCode
   * serves as the PendingIntent request code, the channel selector through channelIdFor(int) and
   * the notification id, so it must be one of the codes 1 to 5.
   */
  private void showNotification(Context context,
                                CharSequence title, CharSequence message, String action,
                                int requestCode) {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Class targetActivity = MainActivity.class;

    // A bulk promo opens BulkNotificationActivity only when "bulk_notification_target_screen" is
    // set; every other case opens MainActivity.
    if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
      String targetScreen = FirebaseRemoteConfig.getInstance().getString("bulk_notification_target_screen");
      if (!TextUtils.isEmpty(targetScreen)) {
        targetActivity = BulkNotificationActivity.class;
      }
    }

    Intent intent = new Intent(context, targetActivity);
    intent.setAction(action);
    // Each kind has its own request code, so a newer notification does not change an older one's
    // action.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

    String channelId = channelIdFor(requestCode);

    NotificationCompat.Builder builder;
    // The constructor that takes a channel is used from API 26, where channels exist; older
    // versions use the builder without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new NotificationCompat.Builder(context, channelId);
    }
    else {
      builder = new NotificationCompat.Builder(context);
    }

    builder.setSmallIcon(R.drawable.ic_status_wotd)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_launcher))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(pendingIntent);

    // Bulk promos load their big picture off the main thread before being posted
    if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
      new BigPictureThread(context, builder, message).start();
    }
    else {
      NotificationManager manager = (NotificationManager)
              context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Posts with tag plus id, such as the WOTD action with id 1, so these do not replace the
      // untagged ad notifications with ids 1 and 3.
      manager.notify(action, requestCode, builder.build());
    }
  }

  /**
   * Needs a connection or at least one dictionary. The trial notice is then shown only if the
   * primary dictionary chosen by selectPrimary is online.
   */
  private void checkTrial(Context context) {
    if (AdAvailability.isConnected(context) || !MainActivity.hasNoDictionaries(context)) {
      DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
      dictionaryManager.selectPrimary();
      if (dictionaryManager.isOnline()) {
        showTrial(context);
      }
    }
  }

  private void handleTrial(Context context) {
    if (!MSDictApp.hasAccess(context) && !MSDictApp.isSubscribedUser(context)) {
      checkTrial(context);
    }
  }

  /**
   * Uses "ad_notification_type". "facebook" and "admob" try only that network, and only when its
   * native id exists. "combined" prefers the Facebook path and tries AdMob only when no Facebook
   * id exists. Any other value shows nothing.
   */
  private void handleAdType(Context context) {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    String type = remoteConfig.getString("ad_notification_type");
    boolean facebook = type.equals("facebook");
    boolean admob = type.equals("admob");
    boolean combined = type.equals("combined");

    if (facebook) {
      if (AdManager.hasFacebookNativeId(context)) {
        loadFacebookAd(context);
      }
    }
    else if (admob) {
      if (AdManager.hasAdmobNativeId(context)) {
        loadAdMobAd(context);
      }
    }
    else if (combined) {
      if (AdManager.hasFacebookNativeId(context)) {
        loadFacebookAd(context);
      }
      else if (AdManager.hasAdmobNativeId(context)) {
        loadAdMobAd(context);
      }
    }
  }

  /**
   * Registers callbacks on the ad object before the request at the end. The one-argument a stores
   * the object in NativeAdStore and starts AdImageThread for the notification. The two-argument a
   * retries with AdMob in combined mode or logs No_Fill, and b logs a click.
   */
  private void loadFacebookAd(Context context) {
    DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
    final String facebookPlacementId = dictionaryManager.getFacebookNativeId();
    final l nativeAd = new l(context, facebookPlacementId);

    nativeAd.a(new d() {
      @Override
      public void a(com.facebook.ads.a_2 ad) {
        NativeAdStore.getInstance().setFacebookAd(nativeAd);
        new AdImageThread(context, nativeAd).start();
      }

      @Override
      public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError) {
        boolean combined = FirebaseRemoteConfig.getInstance()
                .getString("ad_notification_type").equals("combined");

        if (combined) {
          if (AdManager.hasAdmobNativeId(context)) {
            loadAdMobAd(context);
          }
        }
        else {
          AnalyticsLogger.logNotificationNotShown(context, "AD", "No_Fill");
        }
      }

      @Override
      public void b(com.facebook.ads.a_2 ad) {
        AnalyticsLogger.logEvent(context, "Facebook_Ad_Click");
      }

      @Override
      public void c(com.facebook.ads.a_2 ad) {
      }
    });

    nativeAd.b();
  }

  /**
   * Without a connection nothing loads and No_Internet is logged. The ad date is saved before the
   * load starts, so wasReceivedOn treats today's ad as received even if the load fails. This
   * receiver is handed to AdManager as its AdCallback.
   */
  private void loadAdMobAd(Context context) {
    if (AdAvailability.isConnected(context)) {
      saveDate(context, Calendar.getInstance(), "last-ad-received-on");
      String cachePath = DictionaryManager.getInstance(context).getAdmobNativeId();
      new AdManager(this).loadAds(context, cachePath);
    } else {
      AnalyticsLogger.logNotificationNotShown(context,
              NotificationType.Ad.toString(), "No_Internet");
    }
  }

  /**
   * Posts the ad from the Facebook path under id 1 with request code 0, opening
   * AdActivityFacebook; a null ad posts nothing.
   */
  private void showAdNotification(Context context, l nativeAd, Bitmap bitmap) {
    if (nativeAd != null) {
      Intent intent = new Intent(context, AdActivityFacebook.class);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      final PendingIntent pendingIntent =
              PendingIntent.getActivity(context, 0, intent, flags);
      final int NOTIFICATION_ID = 1;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.ic_statusbar_info)
              .setLargeIcon(bitmap)
              .setContentTitle(nativeAd.g())
              .setContentText(nativeAd.h())
              .setAutoCancel(true)
              .setShowWhen(true)
              .setContentIntent(pendingIntent);

      NotificationManager manager = (NotificationManager)
              context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(NOTIFICATION_ID, builder.build());

      AnalyticsLogger.logNotificationShow(context, "AD");
    }
  }

  /**
   * Posts the AdMob ad under id 3, a different id from the Facebook path's 1, so the two do not
   * replace each other. adIndex is passed on to AdActivityAdMob as AD_NOTIFICATION_TYPE.
   */
  @Override
  public void onAdReady(Context context, String title, String message, Bitmap bitmap, int adIndex) {
    Intent intent = new Intent(context, AdActivityAdMob.class);
    intent.putExtra("AD_NOTIFICATION_TYPE", adIndex);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    final PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags);
    final int NOTIFICATION_ID = 3;

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_statusbar_info)
            .setLargeIcon(bitmap)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(pendingIntent);

    NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(NOTIFICATION_ID, builder.build());

    AnalyticsLogger.logNotificationShow(context, "AD");
  }

  @Override
  public void onAdFailed(Context context) {
    AnalyticsLogger.logNotificationNotShown(context, "AD", "No_Fill");
  }

  /**
   * The WOTD date is saved before any check, so a disabled setting or a missing connection still
   * counts as received today and no 30-minute retry follows. The "word_day" setting defaults to
   * on.
   */
  private void showWordOfTheDay(Context context) {
    saveDate(context, Calendar.getInstance(), "last-wotd-received-on");
    if (context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      boolean notify = prefs.getBoolean("word_day", true);

      if (!notify) {
        AnalyticsLogger.logNotificationNotShown(context,
                "WOTD", "Disabled");
      }
      else if (AdAvailability.isConnected(context) || !MainActivity.hasNoDictionaries(context)) {
        // The query of the article URL is parsed into a CacheRequest, its index is passed to
        // getEntryKey, and the result is shown in bold. A query that does not parse shows nothing.
        DailyArticle.ArticleCallback articleCallback = new DailyArticle.ArticleCallback() {
          @Override
          public void onArticleChosen(String url) {
            CacheRequest q = CacheRequest.parse(Uri.parse(url).getQuery());
            if (q != null) {
              int dictId = q.getIndex();
              String shortTitle = DictionaryManager.getInstance(context).getEntryKey(dictId);
              String title = context.getString(R.string.msg_word_day_notification_title);
              Spanned text = Html.fromHtml("<b>" + shortTitle + "</b>");
              showNotification(context, title, text, "com.fenlerel.msdict.intent.action.WOTD", 1);
              AnalyticsLogger.logNotificationShow(context, "WOTD");
            }
          }
        };
        DailyArticle.scheduleArticle(articleCallback, context);
      }
      else {
        AnalyticsLogger.logNotificationNotShown(context,
                "WOTD", "No_Internet");
      }
    }
  }

  /**
   * Loads the bundled defaults, then fetches. handleAction runs on completion whether or not the
   * fetch succeeded, and fetched values are activated only on success, so a failed fetch leaves
   * the last active or default values in use.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
    final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
    config.setDefaults(R.xml.default_config);
    config.fetch().addOnCompleteListener(
            new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                if (task.isSuccessful()) {
                  config.activateFetched();
                }
                handleAction(context, intent);
              }
            });
  }

  /**
   * Shows at most one trial stage per call, because the three days-left ranges do not overlap, and
   * notificationState only rises. Stage 1 covers 27 to 4 days left, stage 2 covers 3 to 1 days
   * when expiry days exceed 1, and stage 3 covers 0 or less. For example, daysLeft 2 with state 0
   * skips stage 1, shows stage 2 and stores 2, so stage 2 is not repeated the next day.
   */
  private void showTrial(Context context) {
    DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
    RegistrationManager registrationManager = RegistrationManager.getInstance(context);
    SerialManager.initialize(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    int notificationState = prefs.getInt("notification-state", 0);
    int daysLeft = registrationManager.getDaysLeft();

    if (MSDictApp.hasAccess(context) || MSDictApp.isSubscribedUser(context)) {
      return;
    }

    if (daysLeft <= 27 && daysLeft > 3 && notificationState == 0) {
      String title = context.getString(R.string.msg_trial_notification1_title);
      String text = context.getString(R.string.msg_trial_notification1_text);
      showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
      notificationState = 1;
    }
    if (daysLeft <= 3 && daysLeft > 0 && notificationState < 2) {
      if (dictionaryManager.getExpiryDays() > 1) {
        String title = String.format(context.getString(R.string.msg_trial_notification2_title), daysLeft);
        String text = context.getString(R.string.msg_trial_notification2_text);
        showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
        notificationState = 2;
      }
    }
    if (daysLeft <= 0 && notificationState < 3) {
      String title = context.getString(R.string.msg_trial_notification3_title);
      String text = context.getString(R.string.msg_trial_notification3_text);
      showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
      notificationState = 3;
    }

    // The date and the show event are recorded on every call that passes the access check, even
    // when no stage applied.
    saveDate(context, Calendar.getInstance(), "last-trial-received-on");
    AnalyticsLogger.logNotificationShow(context, "Trial");
    prefs.edit().putInt("notification-state", notificationState).apply();
  }

  /**
   * Builds the text appended to promo labels. On a bulk day it uses the Remote Config discount, so
   * 30 gives " 30% off now!" or " 30% off!"; on other days it uses the personal promo string with
   * the same ending. The text is empty when no promo is enabled or the discount cannot be read.
   */
  public static String buildPromoSuffix(Context context, boolean now) {
    String text = "";

    if (isPromoEnabled(context)) {

      if (isBulkDue(context, SerialManager.currentDay())) {
        try {
          long discount = FirebaseRemoteConfig.getInstance().getLong("bulk_notification_discount");
          text = " " + discount + "% off";
          if (now) {
            text += " now!";
          }
          else {
            text += "!";
          }
        } catch (Exception e) {
          Log.e("Notificator", "Cannot parse discount.");
        }
      }
      else {
        text = context.getString(R.string.personal_promo_50_off);
        if (now) {
          text += " now!";
        }
        else {
          text += "!";
        }
      }
    }

    return text;
  }

  /**
   * Starts scheduling when the app starts. Initialization failures are swallowed, and if
   * SerialManager is still unavailable, a listener on pendingListeners runs scheduleAll once it is
   * ready.
   */
  public static void onAppStart(final Context context) {
    SerialManager serialManager = SerialManager.getInstance();

    if (serialManager == null) {
      try {
        SerialManager.initialize(context);
        serialManager = SerialManager.getInstance();
      }
      catch (Exception e) {
      }
    }

    if (serialManager != null) {
      int startDay = serialManager.getStartDay();
      scheduleAll(context, startDay);
    }
    else {
      SerialManager.pendingListeners.add(new SerialManager.OnReadyListener() {
        @Override
        public void onReady() {
          SerialManager serialManager = SerialManager.getInstance();
          int startDay = serialManager.getStartDay();
          scheduleAll(context, startDay);
        }
      });
    }
  }
}
