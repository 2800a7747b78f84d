/*
 * Runs a foreground service whose main-thread ticker, every TICK_MS, records a heartbeat, advances
 * BackgroundMotion, and fires again any saved alarm that came due within RECENT_MS. It fires them
 * by calling AlarmReceiver.onReceive directly. onStartCommand must run first: it enters the
 * foreground and starts the ticker, and onDestroy stops it. A set of id@when keys in shared
 * preferences keeps the watcher from firing the same due alarm twice.
 */
package ro.raltevia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviciu-paza in foreground. La fiecare ~20 sec verifica alarmele salvate: daca una
 * a devenit scadenta in ultimele 10 min si paza nu a declansat-o inca, o declanseaza
 * direct prin AlarmReceiver. E plasa de siguranta pe langa AlarmManager.
 */
public class AlarmWatchService extends Service {
  private static final long TICK_MS = 20000;
  private static final long RECENT_MS = 10 * 60 * 1000; /* alarme mai vechi de 10 min: nu le mai declansa */
  private Handler handler;
  private Runnable ticker;

  @Override public void onCreate() {
    super.onCreate();
    handler = new Handler(Looper.getMainLooper());
    ticker = new Runnable() {
      public void run() {
        try { tick(); } catch (Exception e) {}
        // The ticker posts itself again after each tick, even one that threw, so the loop runs
        // until removeCallbacks stops it.
        try { if (handler != null) handler.postDelayed(ticker, TICK_MS); } catch (Exception e) {}
      }
    };
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      AlarmScheduler.ensureChannels(this); /* creeaza canalele de notificare */
      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // 777001 serves both as this request code and as the foreground notification id.
      PendingIntent piOpen = PendingIntent.getActivity(this, 777001, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, "raltevia_watch");
      else { b = new Notification.Builder(this); b.setPriority(Notification.PRIORITY_LOW); }
      Notification n = b.setContentTitle("RalteVia - alarme active")
        .setContentText("Alarmele de medicamente sunt pornite si suna si cu aplicatia inchisa.")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentIntent(piOpen)
        .setOngoing(true)
        .build();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(777001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else startForeground(777001, n);
      AlarmScheduler.recordWatchBeat(this);
      /* porneste detectia de miscare in fundal */
      BackgroundMotion.start(this);
      // Removing pending runs before posting keeps repeated start commands from creating parallel
      // tick chains.
      if (handler != null) { handler.removeCallbacks(ticker); handler.post(ticker); }
    } catch (Exception e) {
      AlarmScheduler.recordError(this, "AlarmWatchService start: " + e);
    }
    // START_STICKY asks the system to restart the service after it is killed.
    return START_STICKY;
  }

  private void tick() {
    AlarmScheduler.recordWatchBeat(this);
    /* verificarea periodica a miscarii in fundal */
    BackgroundMotion.tick(this);
    try {
      SharedPreferences p = AlarmScheduler.prefs(this);
      JSONArray arr = new JSONArray(p.getString("alarms_json", "[]"));
      long now = System.currentTimeMillis();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject a = arr.optJSONObject(i);
        if (a == null) continue;
        long when = a.optLong("when", 0);
        // Only alarms due in the last 10 minutes fire. Example: an alarm due 4 minutes ago fires,
        // while one due 11 minutes ago or one still in the future is skipped.
        if (when <= 0 || when > now || now - when > RECENT_MS) continue;
        String id = a.optString("id", "alarm");
        String k = a.optString("kind", "");
        if (("dose".equals(k) || "pre".equals(k))
            && AlarmScheduler.isDoseTaken(this, a.optString("mod", "personal"), a.optString("date", ""), a.optString("time", ""))) continue;
        // Pre-alerts are also skipped once cancelled, not only once the dose is taken.
        if ("pre".equals(k) && AlarmScheduler.isPreCancelled(this, a.optString("mod", "personal"), a.optString("date", ""), a.optString("time", ""))) continue;
        /* evita declansarea dubla: cheie id@when, pastrata 10 min */
        String fkey = id + "@" + when;
        try {
          // The set is copied because the one returned by getStringSet must not be modified in
          // place.
          Set<String> fired = new HashSet<>(p.getStringSet("watch_fired_set", new HashSet<String>()));
          Set<String> fresh = new HashSet<>();
          for (String kv : fired) { /* pastrez doar declansarile din ultimele 10 min */
            // Entries are pruned by the when value after the last '@', and unparsable keys are
            // dropped. A pruned alarm is older than RECENT_MS, so the window check above already
            // skips it.
            try { long ts = Long.parseLong(kv.substring(kv.lastIndexOf('@') + 1)); if (now - ts < RECENT_MS) fresh.add(kv); } catch (Exception ig) {}
          }
          if (fresh.contains(fkey)) continue; /* deja declansata */
          fresh.add(fkey);
          // The key is saved before firing, so a failure during the fire does not cause a repeat
          // on the next tick. If this block throws, the alarm still fires without a guard.
          p.edit().putStringSet("watch_fired_set", fresh).apply();
        } catch (Exception e) {}
        AlarmScheduler.recordStep(this, "serviciu paza: trage alarma scadenta " + id);
        Intent fire = new Intent(this, AlarmReceiver.class);
        AlarmScheduler.putExtras(fire, a);
        // This runs on the main thread through the full receiver path, including its taken check,
        // notification, service start and possible follow-up scheduling.
        try { new AlarmReceiver().onReceive(this, fire); } catch (Exception e) { AlarmScheduler.recordError(this, "watch fire: " + e); }
      }
    } catch (Exception e) { AlarmScheduler.recordError(this, "watch tick: " + e); }
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    /* aplicatia a fost inchisa din Recente; alarmele din AlarmManager raman programate */
    AlarmScheduler.recordStep(this, "paza oprita (aplicatie inchisa din Recente) - alarmele raman la AlarmManager");
    // Only logs; alarms registered with AlarmManager stay scheduled.
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    try { if (handler != null) handler.removeCallbacks(ticker); } catch (Exception e) {}
    // Stops the motion detection started in onStartCommand.
    BackgroundMotion.stop();
    super.onDestroy();
  }

  /**
   * A null binder means the service only runs when started, never by binding.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
