/*
 * Runs when an alarm fires: it posts an ongoing notification, enters the foreground, plays a
 * looping raw sound for the "tare" and "foarte" levels, asks AlarmScheduler.startAlarmUi to open
 * the alarm screen, and shuts itself down one minute after the latest alarm. loopPlayer and that
 * shutdown timer are the only state; stopLoop releases the player from onDestroy, before a new
 * sound starts, and from the delayed shutdown, so at most one player is kept.
 */
package ro.raltevia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Serviciu "foreground" pentru alarma: reda sunetul in bucla si porneste ecranul de alarma.
public class AlarmForegroundService extends Service {
    /**
     * Set back to null after release, so repeated stopLoop calls do nothing.
     */
    private MediaPlayer loopPlayer = null;
    private final Handler stopTimer = new Handler(Looper.getMainLooper());
    private void stopLoop() { try { if (loopPlayer != null) { loopPlayer.stop(); loopPlayer.release(); loopPlayer = null; } } catch (Exception e) {} }
    @Override public void onDestroy() { stopLoop(); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            AlarmScheduler.recordStep(this, "serviciu foreground: porneste ecranul de alarma");
            // notificarea persistenta a serviciului foreground
            Notification note = null;
            try {
                Intent tap = new Intent(this, MainActivity.class);
                tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required by newer
                // Android versions for PendingIntents.
                PendingIntent pi = PendingIntent.getActivity(this, 777003, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder nb;
                // From API 26 the notification needs a channel; older builders take a priority
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nb = new Notification.Builder(this, "raltevia_watch");
                else { nb = new Notification.Builder(this); nb.setPriority(Notification.PRIORITY_LOW); }
                note = nb.setContentTitle("RalteVia - alarma activa").setContentText("Alarma de medicament suna - apasa pentru a deschide aplicatia.")
                        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pi).setOngoing(true).build();
            } catch (Exception e) {}
            // If building the notification failed, startForeground is skipped and the service
            // continues as an ordinary started service.
            if (note != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(777002, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                else startForeground(777002, note);
            }
            // nivel tare/foarte = sunet repetat (loop) pana se raspunde
            try {
                String level = intent!=null ? intent.getStringExtra("level") : null;
                String sound = intent!=null ? intent.getStringExtra("sound") : null;
                // Any other level, including a missing one, plays no looping sound here.
                if ("tare".equals(level) || "foarte".equals(level)) {
                    String sname = "foarte".equals(level) ? "raltevia_zgomot" : "raltevia_atentie";
                    // A sound extra overrides the default, with ".wav" removed, so "bell.wav"
                    // looks up the raw resource "bell".
                    if (sound != null && !sound.isEmpty()) sname = sound.replace(".wav","");
                    // getIdentifier returns 0 when no such raw resource exists, and then nothing
                    // plays.
                    int resId = getResources().getIdentifier(sname, "raw", getPackageName());
                    if (resId != 0) {
                        // Stopping any previous player first keeps repeated start commands from
                        // stacking sounds.
                        stopLoop();
                        loopPlayer = MediaPlayer.create(this, resId);
                        if (loopPlayer != null) { loopPlayer.setLooping(true); loopPlayer.start(); }
                    }
                }
            } catch (Exception e) {}
            // The alarm screen is launched even if the notification or the sound failed.
            AlarmScheduler.startAlarmUi(this, intent);
            // Each start command replaces the previous timer, so the sound and the service stop
            // one minute after the latest alarm.
            stopTimer.removeCallbacksAndMessages(null);
            stopTimer.postDelayed(() -> {
                try { stopLoop(); } catch (Exception e) {}
                try { stopForeground(true); } catch (Exception e) {}
                stopSelf();
            }, 60000L); // opreste sunetul si serviciul dupa un minut
        } catch (Exception e) { AlarmScheduler.recordError(this, "AlarmForegroundService: " + e); AlarmScheduler.recordStep(this, "serviciul foreground a esuat: " + e); }
        // After being killed, the service is not restarted automatically.
        return START_NOT_STICKY;
    }
}
