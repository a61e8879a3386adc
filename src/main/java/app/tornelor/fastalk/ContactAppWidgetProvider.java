/*
 * Draws each home-screen widget from text saved per widget id by
 * ContactAppWidgetConfigureActivity, and drops that text when the widget is removed. Every update
 * builds a new RemoteViews and replaces the widget's whole view with it.
 */
package app.tornelor.fastalk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * The home-screen widget: shows the text its configuration screen saved.
 */
public class ContactAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Runs once per removed id, since the saved text is kept per widget and is of no use
            // once that widget is gone.
            ContactAppWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.contact_appwidget_info);
        views.setTextViewText(R.id.appwidget_text, ContactAppWidgetConfigureActivity.loadTitlePref(context, appWidgetId));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
