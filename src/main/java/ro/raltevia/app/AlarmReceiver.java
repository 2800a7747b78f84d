/*
 * Handles a fired medication or reminder alarm. It drops doses already marked taken, then posts an
 * alarm notification with a simpler fallback, holds a partial wake lock, opens the alarm screen
 * and starts AlarmForegroundService with the same extras. For doses it may schedule a follow-up
 * alarm. Each stage sits in its own try block, so a failure in one never stops the later ones, and
 * each outcome is logged through AlarmScheduler.recordStep or recordError. For doses,
 * buildAlarmNotification takes its escalation stage from AlarmScheduler.bumpAttempt, and the
 * follow-up step compares AlarmScheduler.getAttempt against repeatMax.
 */
package ro.raltevia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // A missing alarmId becomes "alarm", so codeFor, the logs and the foreground service always
    // get a non-null key.
    String id = "alarm";
    try { id = intent.getStringExtra("alarmId"); if (id == null) id = "alarm"; } catch (Exception e) {}

    /* doza (sau preavizul) deja marcata ca luata: nu mai suna */
    try {
      String kind = intent.getStringExtra("kind");
      // Only "dose" and "pre" are checked here, so a missing kind skips this check, although step
      // 6 treats a missing kind as a dose.
      if ("dose".equals(kind) || "pre".equals(kind)) {
        String mod = intent.getStringExtra("mod");
        String date = intent.getStringExtra("date");
        String time = intent.getStringExtra("time");
        if (AlarmScheduler.isDoseTaken(context, mod, date, time)) {
          AlarmScheduler.recordStep(context, "doza deja luata, nu mai suna: " + id);
          // Returning here skips everything below, including the wake lock, the alarm screen, the
          // foreground service and any follow-up alarm.
          return;
        }
      }
    } catch (Exception e) {}

    // This flag and uiStarted feed the warning logged when neither the notification nor the screen
    // came up.
    boolean notified = false;
    /* 1) NOTIFICARE */
    try {
      AlarmScheduler.recordFired(context, id); /* marcheaza "a pornit" */
      AlarmScheduler.recordStep(context, "receiver pornit: " + id);
      Notification n = buildAlarmNotification(context, intent);
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        try {
          // The notification id is codeFor(id), so another firing of the same alarm replaces its
          // earlier notification instead of stacking a new one.
          nm.notify(AlarmScheduler.codeFor(id), n);
          notified = true;
          AlarmScheduler.recordStep(context, "notificare postata: " + id);
        } catch (Exception post) {
          AlarmScheduler.recordError(context, "notify: " + post);
          AlarmScheduler.recordStep(context, "notificarea a esuat: " + post);
          /* 2) FALLBACK: o notificare mai simpla */
          try {
            // The fallback reuses the same notification id and the fixed channel
            // "raltevia_v22_tare", so it avoids whatever channel or sound choice made the full
            // version fail.
            Notification plain = buildPlainNotification(context, intent);
            nm.notify(AlarmScheduler.codeFor(id), plain);
            notified = true;
            AlarmScheduler.recordStep(context, "notificare simpla postata (fallback): " + id);
          } catch (Exception post2) {
            AlarmScheduler.recordError(context, "notify fallback: " + post2);
            AlarmScheduler.recordStep(context, "nici notificarea simpla nu a putut fi postata: " + post2);
          }
        }
      }
    } catch (Exception e) {
      // This outer catch handles failures before posting, such as in buildAlarmNotification
      // itself, and in that case the plain fallback is not tried.
      try { AlarmScheduler.recordError(context, "onReceive-notify: " + e);
            AlarmScheduler.recordStep(context, "construirea notificarii a esuat: " + e); } catch (Exception ignore) {}
    }

    /* 3) Tine procesorul treaz 30 s */
    try {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (pm != null) { PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalteVia:alarm");
        // The 30 000 ms timeout releases the lock on its own, which is why it is never released
        // explicitly.
        wl.acquire(30000); }
    } catch (Exception e) { AlarmScheduler.recordStep(context, "wake lock esuat: " + e); }

    /* 4) Porneste direct ecranul de alarma */
    boolean uiStarted = false;
    try {
      // startAlarmUi reports whether the screen was started, and that result decides the warning
      // below together with notified.
      uiStarted = AlarmScheduler.startAlarmUi(context, intent);
    } catch (Exception e) {
      AlarmScheduler.recordStep(context, "pornirea ecranului a esuat: " + e);
    }

    /* 5) FOREGROUND SERVICE - primeste toate extra-urile alarmei */
    try {
      Intent fg = new Intent(context, AlarmForegroundService.class);
      // The foreground service gets every extra of the alarm, including the "stage" that
      // buildAlarmNotification wrote into this intent. alarmId is then overwritten with the
      // normalized id, so it is never null there.
      if (intent.getExtras() != null) fg.putExtras(intent.getExtras());
      fg.putExtra("alarmId", id);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(fg);
      else context.startService(fg);
      AlarmScheduler.recordStep(context, "serviciu foreground pornit: " + id);
    } catch (Exception e) {
      AlarmScheduler.recordError(context, "foreground service: " + e);
      AlarmScheduler.recordStep(context, "serviciul foreground a esuat: " + e);
    }

    if (!notified && !uiStarted) {
      AlarmScheduler.recordStep(context, "ATENTIE: nici notificarea, nici ecranul de alarma nu au pornit");
    }

    /* 6) ESCALADARE (doar pentru dozele de medicatie) - daca doza nu e luata si aplicatia nu e
       in fata, reprogrameaza o noua alarma (implicit peste 10 min, max 6 incercari) */
    try {
      String kind = intent.getStringExtra("kind");
      // Unlike the check at the top, a missing kind counts as a dose here.
      if ("dose".equals(kind == null ? "dose" : kind)) {
        int repMin = intent.getIntExtra("repeatMin", 10);
        int repMax = intent.getIntExtra("repeatMax", 6);
        // Example with the defaults: if getAttempt returns 6 and repeatMax is 6, the condition
        // below fails and no further follow-up is scheduled.
        int attempt = AlarmScheduler.getAttempt(context, intent.getStringExtra("alarmId"));
        if (attempt < repMax && !AlarmScheduler.isAppForeground(context)
            && !AlarmScheduler.isDoseTaken(context, intent.getStringExtra("mod"), intent.getStringExtra("date"), intent.getStringExtra("time"))) {
          JSONObject a = AlarmScheduler.alarmFromIntent(intent);
          // With the default repeatMin of 10 the new alarm is due at now + 600 000 ms. The long
          // literal keeps the multiplication from overflowing int.
          a.put("when", System.currentTimeMillis() + repMin * 60000L);
          AlarmScheduler.schedule(context, a);
        }
      }
    } catch (Exception e) {}
  }

  /* Notificare de rezerva, mai simpla, pe canalul fix "tare" */
  static Notification buildPlainNotification(Context context, Intent intent) {
    String id = intent.getStringExtra("alarmId"); if (id == null) id = "alarm";
    String title = intent.getStringExtra("title");
    String body = intent.getStringExtra("body");
    int code = AlarmScheduler.codeFor(id);
    Intent openApp = new Intent(context, MainActivity.class);
    openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code code + 1 matches the tap intent of buildAlarmNotification, so both builders
    // share and refresh one PendingIntent per alarm.
    PendingIntent piOpen = PendingIntent.getActivity(context, code + 1, openApp,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b;
    // Before API 26 there are no channels, so sound, vibration and priority are set on the
    // notification itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(context, "raltevia_v22_tare");
    else { b = new Notification.Builder(context); b.setSound(AlarmScheduler.rawUri(context, "raltevia_atentie")); b.setVibrate(AlarmScheduler.vibrateFor("tare")); b.setPriority(Notification.PRIORITY_MAX); }
    b.setPriority(Notification.PRIORITY_MAX)
      .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
      .setContentTitle(title == null ? "RalteVia" : title)
      .setContentText(body == null ? "" : body)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setAutoCancel(true)
      .setCategory(Notification.CATEGORY_ALARM)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(piOpen);
    /* pentru doze si preavize: buton "Am luat" direct din notificare */
    String kind = intent.getStringExtra("kind");
    if ("dose".equals(kind) || "pre".equals(kind)) {
      Intent ta = new Intent(context, DoseActionReceiver.class);
      ta.setAction("RALTEVIA_TAKE");
      if (intent.getExtras() != null) ta.putExtras(intent.getExtras());
      // Offsets +10 and +11 give the take and snooze broadcasts separate PendingIntents. Otherwise
      // FLAG_UPDATE_CURRENT would let one replace the other's action and extras.
      PendingIntent taP = PendingIntent.getBroadcast(context, code + 10, ta,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Action takeA = new Notification.Action.Builder(null, "Am luat", taP).build();
      b.addAction(takeA);
      /* si pe ceasul sincronizat */
      Notification.WearableExtender wx = new Notification.WearableExtender();
      wx.addAction(takeA);
      /* a doua actiune: amana 1 ora */
      Intent sn = new Intent(context, DoseActionReceiver.class);
      sn.setAction("RALTEVIA_SNOOZE");
      if (intent.getExtras() != null) sn.putExtras(intent.getExtras());
      // The snooze length comes from the alarm's snoozeMin and defaults to 60 minutes when the
      // alarm carries none.
      sn.putExtra("snoozeMin", intent.getIntExtra("snoozeMin", 60));
      PendingIntent snP = PendingIntent.getBroadcast(context, code + 11, sn,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Action snA = new Notification.Action.Builder(null, "Amana 1 ora", snP).build();
      b.addAction(snA);
      wx.addAction(snA);
      b.extend(wx);
    }
    return b.build();
  }

  /**
   * Builds the full alarm notification. Its sound level, color and title prefix rise with the
   * escalation stage, and its action buttons depend on the kind. As a side effect it writes
   * "stage" into the caller's intent.
   */
  static Notification buildAlarmNotification(Context context, Intent intent) {
    String id = intent.getStringExtra("alarmId");
    if (id == null) id = "alarm";
    String kind = intent.getStringExtra("kind");
    if (kind == null) kind = "dose";
    String title = intent.getStringExtra("title");
    String body = intent.getStringExtra("body");
    String level = intent.getStringExtra("level");
    if (level == null) level = "tare";
    String soundUri = intent.getStringExtra("soundUri");
    String sound = intent.getStringExtra("sound");
    int code = AlarmScheduler.codeFor(id);
    /* doar dozele ("dose") au escaladare - restul suna la nivelul 1 */
    int stage = "dose".equals(kind) ? AlarmScheduler.bumpAttempt(context, id) : 1;
    // The stage is clamped to 1..3. Example: bumpAttempt returning 5 gives stage 3, and a return
    // of 0 gives stage 1.
    if (stage > 3) stage = 3;
    if (stage < 1) stage = 1;
    // The stage is written into the shared intent, so every extras copy made later also carries
    // it: the full-screen intent, the action intents, the foreground service and the follow-up
    // alarm.
    intent.putExtra("stage", stage); /* ecranul full-screen stie nivelul escaladarii */
    /* cu sunet ales (nume sau URI) nivelul ramane cel cerut */
    boolean customSound = (sound != null && !sound.isEmpty()) || (soundUri != null && !soundUri.isEmpty());
    /* escaladare: la fiecare repetare nivelul sunetului creste */
    if (!customSound) {
      // Example without a custom sound: stage 3 always gives "foarte". Stage 2 raises "discret" to
      // "tare" and leaves other levels as requested. A chosen sound keeps the requested level at
      // every stage.
      if (stage >= 3) level = "foarte";
      else if (stage == 2 && "discret".equals(level)) level = "tare";
    }
    /* ecranul de alarma full-screen */
    Intent full = new Intent(context, AlarmActivity.class);
    full.putExtras(intent.getExtras() == null ? new Bundle() : intent.getExtras());
    full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code code, combined with FLAG_UPDATE_CURRENT, refreshes the full-screen intent's
    // extras on each firing, so the screen sees the current stage.
    PendingIntent piFull = PendingIntent.getActivity(context, code, full, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    /* deschidere app (tap pe notificare) */
    Intent openApp = new Intent(context, MainActivity.class);
    openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent piOpen = PendingIntent.getActivity(context, code + 1, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 on, sound and vibration belong to the channel, so channelFor chooses the
      // channel from the level and the sound settings.
      b = new Notification.Builder(context, AlarmScheduler.channelFor(context, level, soundUri, sound));
    } else {
      b = new Notification.Builder(context);
      Uri su;
      // Sound precedence is an explicit URI first, then a named raw sound, then the default sound
      // for the level.
      if (soundUri != null && !soundUri.isEmpty()) su = Uri.parse(soundUri);
      else if (sound != null && !sound.isEmpty()) su = AlarmScheduler.rawUri(context, sound);
      else if ("discret".equals(level)) su = AlarmScheduler.rawUri(context, "raltevia_semnal");
      else if ("foarte".equals(level)) su = AlarmScheduler.rawUri(context, "raltevia_zgomot");
      else su = AlarmScheduler.rawUri(context, "raltevia_atentie");
      b.setSound(su);
      b.setVibrate(AlarmScheduler.vibrateFor(level));
      b.setPriority(Notification.PRIORITY_MAX);
    }
    // Each stage gets its own accent color: one for stage 3 and above, one for stage 2, and one
    // for stage 1.
    int accent = stage >= 3 ? 0xFFFF0000 : (stage == 2 ? 0xFFFF9800 : 0xFF2E9E5B);
    b.setColor(accent);
    /* titlul arata nivelul escaladarii (in bara de status si pe ceas) */
    if (title == null) title = "RalteVia";
    // Only stages 2 and 3 add a prefix. Stage 1 keeps the plain title, or "RalteVia" when no title
    // was given.
    if (stage >= 3) title = "🚨 URGENT: " + title;
    else if (stage == 2) title = "⚠ " + title;
    b.setPriority(Notification.PRIORITY_MAX)
      .setOnlyAlertOnce(false)
      .setOngoing(false) /* stergibila prin swipe */
      .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body)) /* apasa sa citesti tot mesajul */
      .setContentTitle(title)
      .setContentText(body == null ? "" : body)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setAutoCancel(true)
      .setCategory(Notification.CATEGORY_ALARM)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(piOpen)
      .setFullScreenIntent(piFull, true);
    // Doses and pre-alerts get "Am luat" and snooze buttons, mirrored to the watch, and pre-alerts
    // also get an open-app button. All other kinds get only the open-app button.
    if ("dose".equals(kind) || "pre".equals(kind)) {
      /* "Am luat"; extender = si pe ceas */
      Intent ta = new Intent(context, DoseActionReceiver.class);
      ta.setAction("RALTEVIA_TAKE");
      ta.putExtras(intent.getExtras() == null ? new Bundle() : intent.getExtras());
      PendingIntent taP = PendingIntent.getBroadcast(context, code + 10, ta, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Action takeAct = new Notification.Action.Builder(null, "Am luat", taP).build();
      b.addAction(takeAct);
      Notification.WearableExtender wx = new Notification.WearableExtender();
      wx.addAction(takeAct);
      /* a 2-a actiune: "Amana 1 ora" (si pe ceas) */
      Intent sn = new Intent(context, DoseActionReceiver.class);
      sn.setAction("RALTEVIA_SNOOZE");
      sn.putExtras(intent.getExtras() == null ? new Bundle() : intent.getExtras());
      sn.putExtra("snoozeMin", intent.getIntExtra("snoozeMin", 60));
      PendingIntent snP = PendingIntent.getBroadcast(context, code + 11, sn, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Action snAct = new Notification.Action.Builder(null, "Amana 1 ora", snP).build();
      b.addAction(snAct);
      wx.addAction(snAct);
      b.extend(wx); /* sincronizate pe ceas: "Am luat" + "Amana 1 ora" */
      if ("pre".equals(kind)) {
        b.addAction(new Notification.Action.Builder(null, "Deschide aplicatia", piOpen).build());
      }
    } else {
      Notification.Action openA = new Notification.Action.Builder(null, "Deschide aplicatia", piOpen).build();
      b.addAction(openA);
      Notification.WearableExtender wx = new Notification.WearableExtender();
      wx.addAction(openA);
      b.extend(wx);
    }
    return b.build();
  }
}
