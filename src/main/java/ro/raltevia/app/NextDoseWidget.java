/*
 * Draws the home-screen widget from values stored in the "raltevia_widget" preferences: title, body
 * and time, plus the dose fields that the take button forwards. Each widget instance gets a tap
 * target that opens MainActivity and a take button that broadcasts RALTEVIA_TAKE to
 * DoseActionReceiver. updateAll lets other code redraw every placed widget after those preferences
 * change.
 */
package ro.raltevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/** Widget de ecran: urmatoarea doza + buton rapid de doza luata. */
public class NextDoseWidget extends AppWidgetProvider {

    public static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, NextDoseWidget.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        // With no widget on the home screen there is nothing to redraw.
        if (ids.length == 0) return;
        new NextDoseWidget().onUpdate(ctx, mgr, ids);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        SharedPreferences p = context.getSharedPreferences("raltevia_widget", Context.MODE_PRIVATE);
        String title = p.getString("title", "RalteVia");
        String body = p.getString("body", "Următoarea doză");
        String time = p.getString("time", "");

        for (int id : appWidgetIds) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_nextdose);
            v.setTextViewText(R.id.widgetTitle, title);
            v.setTextViewText(R.id.widgetBody, body);
            v.setTextViewText(R.id.widgetTime, time);

            // tap pe corp -> deschide aplicatia
            Intent open = new Intent(context, MainActivity.class);
            // The widget id is used as the request code, so each widget keeps its own
            // PendingIntent instead of sharing one.
            PendingIntent pOpen = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widgetRoot, pOpen);

            // buton de doza luata -> marcheaza luarea din receiver-ul de actiuni
            Intent take = new Intent(context, DoseActionReceiver.class);
            take.setAction("RALTEVIA_TAKE");
            take.putExtra("alarmId", p.getString("alarmId", ""));
            take.putExtra("time", p.getString("time", ""));
            take.putExtra("date", p.getString("date", ""));
            take.putExtra("mod", p.getString("mod", "personal"));
            take.putExtra("medsJson", p.getString("medsJson", "[]"));
            take.putExtra("body", p.getString("body", ""));
            // Request code id + 100 keeps this broadcast separate per widget, and
            // FLAG_UPDATE_CURRENT replaces the extras, so the button always carries the dose
            // details last stored.
            PendingIntent pTake = PendingIntent.getBroadcast(context, id + 100, take,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widgetTake, pTake);

            mgr.updateAppWidget(id, v);
        }
    }
}
