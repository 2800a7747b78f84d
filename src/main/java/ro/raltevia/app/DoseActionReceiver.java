/*
 * Handles the take and snooze buttons from dose notifications and from the widget. Both first
 * dismiss the notification whose id AlarmScheduler.codeFor derives from alarmId. Take records an
 * action with the dose details, cancels the other reminders for the same dose and stops
 * AlarmForegroundService; snooze hands the alarm rebuilt from the intent to AlarmScheduler.snooze
 * and stops AlarmForegroundService too.
 */
package ro.raltevia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Primeste actiunile din notificare: doza luata / amanare. */
public class DoseActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            String alarmId = intent.getStringExtra("alarmId");
            // A missing alarmId falls back to "alarm", so codeFor and the recorded action always
            // get a value.
            if (alarmId == null) alarmId = "alarm";

            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AlarmScheduler.codeFor(alarmId));

            if ("RALTEVIA_TAKE".equals(action)) {
                JSONObject o = new JSONObject();
                o.put("type", "take");
                o.put("alarmId", alarmId);
                o.put("mod", intent.getStringExtra("mod"));
                o.put("date", intent.getStringExtra("date"));
                o.put("time", intent.getStringExtra("time"));
                o.put("body", intent.getStringExtra("body"));
                String mj = intent.getStringExtra("medsJson");
                // A missing meds list is recorded as an empty array; malformed JSON throws and the
                // whole action is dropped by the outer catch.
                o.put("meds", new JSONArray(mj == null ? "[]" : mj));
                AlarmScheduler.recordAction(context, o);

                // anuleaza si celelalte reamintiri pentru aceeasi doza
                AlarmScheduler.cancelDoseById(context, alarmId,
                        intent.getStringExtra("mod"),
                        intent.getStringExtra("date"),
                        intent.getStringExtra("time"));
                // opreste serviciul de alarma din prim-plan
                context.stopService(new Intent(context, AlarmForegroundService.class));
            } else if ("RALTEVIA_SNOOZE".equals(action)) {
                // Defaults to 60 minutes when the intent carries no snoozeMin.
                int min = intent.getIntExtra("snoozeMin", 60);
                AlarmScheduler.snooze(context, AlarmScheduler.alarmFromIntent(intent), min);
                context.stopService(new Intent(context, AlarmForegroundService.class));
            }
        } catch (Exception ignore) {}
    }
}
