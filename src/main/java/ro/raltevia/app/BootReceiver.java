/*
 * Reschedules all alarms and makes sure the watch service runs after boot, app update, clock
 * change or time zone change; any other action, or a null one, is ignored.
 */
package ro.raltevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reprogrameaza alarmele dupa restart / actualizare / ceas schimbat. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent == null ? "" : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                || Intent.ACTION_TIME_CHANGED.equals(a)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(a)
                || "android.intent.action.QUICKBOOT_POWERON".equals(a)) {
            AlarmScheduler.rescheduleAll(context);
            AlarmScheduler.ensureWatchService(context);
        }
    }
}
