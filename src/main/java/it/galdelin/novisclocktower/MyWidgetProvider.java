/*
 * Widget provider whose onUpdate only logs a warning; it builds and pushes no RemoteViews for any
 * widget id it gets.
 */
package it.galdelin.novisclocktower;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w("MyWidgetProvider", "onUpdate method called");
    }
}
