/*
 * Refreshes every placed instance of the widget with the word DailyArticle picks, delivered later
 * through its callback. The query of the article URL is parsed into a CacheRequest, whose index
 * names the dictionary entry shown. The tap target is a PendingIntent to MainActivity.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.daily.DailyArticle;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Home-screen widget that shows today's word; a tap opens it in MainActivity.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {

    public static void update(final Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] ids = manager.getAppWidgetIds(new ComponentName(context, FeaturedWordsWidget.class));
        // With no placed widgets, no article is scheduled.
        if (ids == null || ids.length == 0)
            return;
        DailyArticle.scheduleArticle(new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleChosen(String url) {
                CacheRequest q = CacheRequest.parse(Uri.parse(url).getQuery());
                // A URL whose query does not parse leaves the widgets as they were.
                if (q == null)
                    return;
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.featured_words_widget);
                views.setTextViewText(R.id.textWidgetWord,
                        DictionaryManager.getInstance(context).getEntryKey(q.getIndex()));
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("com.fenlerel.msdict.intent.action.WOTD");
                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates;
                // FLAG_IMMUTABLE stops the receiver from changing it.
                views.setOnClickPendingIntent(R.id.textWidgetWord, PendingIntent.getActivity(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                manager.updateAppWidget(ids, views);
            }
        }, context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given ids are not used; update looks up all the ids itself.
        update(context);
    }
}
