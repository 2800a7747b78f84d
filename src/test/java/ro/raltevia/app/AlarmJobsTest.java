package ro.raltevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;

/** Jobs 4 to 10 of ../shared/JOBS.md, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;
    private ShadowNotificationManager notes;
    private ShadowApplication host;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        nm = app.getSystemService(NotificationManager.class);
        notes = shadowOf(nm);
        host = shadowOf(app);
        MainActivity.resumed = false;
    }

    @After public void tearDown() { BackgroundMotion.stop(); }

    static JSONObject dose(String id, String kind, long when) throws Exception {
        return new JSONObject().put("id", id).put("kind", kind).put("title", "RalteVia").put("body", "Aspirina — 1")
                .put("level", "tare").put("mod", "personal").put("date", "2026-12-16").put("time", "08:00")
                .put("meds", new JSONArray("[{\"n\":\"Aspirina\",\"d\":\"1\",\"i\":\"\"}]")).put("when", when);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static long now() { return System.currentTimeMillis(); }

    private Notification note(String id) { return notes.getNotification(AlarmScheduler.codeFor(id)); }

    private String startedActivity() { Intent i = host.getNextStartedActivity(); return i == null ? null : i.getComponent().getClassName(); }

    /** The alarm due at when, give or take the two seconds the test itself takes. */
    private ScheduledAlarm alarmAt(long when) {
        for (ScheduledAlarm s : alarms.getScheduledAlarms()) if (Math.abs(s.triggerAtTime - when) < 2000) return s;
        return null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test public void alarmFiresEscalatesUntilRepeatMaxAndTakenDoseStaysSilent() throws Exception {
        JSONObject d = dose("d1", "dose", now() + 60000).put("repeatMax", 2);
        AlarmScheduler.schedule(app, d);
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(d.getLong("when"), first.triggerAtTime);

        alarms.fireAlarm(first); idle();
        Notification n = note("d1");
        assertEquals("raltevia_v22_tare", n.getChannelId());
        assertEquals("RalteVia", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AlarmActivity.class.getName(), startedActivity());
        Intent fg = host.getNextStartedService();
        assertEquals(AlarmForegroundService.class.getName(), fg.getComponent().getClassName());
        assertEquals("[{\"n\":\"Aspirina\",\"d\":\"1\",\"i\":\"\"}]", fg.getStringExtra("medsJson"));
        ScheduledAlarm follow = alarmAt(now() + 10 * 60000L);
        assertNotNull(follow);
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(follow); idle();
        assertEquals("⚠ RalteVia", note("d1").extras.getString(Notification.EXTRA_TITLE));
        assertNull(alarms.peekNextScheduledAlarm());

        AlarmScheduler.cancelDoseById(app, "d1", "personal", "2026-12-16", "08:00");
        nm.cancelAll();
        Intent again = new Intent(app, AlarmReceiver.class);
        AlarmScheduler.putExtras(again, d);
        app.sendBroadcast(again); idle();
        assertNull(note("d1"));
    }

    @Test public void alarmChannelFollowsStageLevelAndChosenSound() throws Exception {
        assertEquals("raltevia_v22_tare", AlarmScheduler.channelFor(app, "necunoscut", null, null));
        assertEquals(AlarmScheduler.rawUri(app, "raltevia_zgomot"), nm.getNotificationChannel("raltevia_v22_foarte").getSound());
        assertNotNull(nm.getNotificationChannel("raltevia_watch"));

        // third firing of a dose: stage 3, loudest channel, urgent title
        AlarmScheduler.bumpAttempt(app, "d2"); AlarmScheduler.bumpAttempt(app, "d2");
        Intent i = new Intent(app, AlarmReceiver.class);
        AlarmScheduler.putExtras(i, dose("d2", "dose", now()).put("level", "discret"));
        new AlarmReceiver().onReceive(app, i);
        assertEquals("raltevia_v22_foarte", note("d2").getChannelId());
        assertEquals("🚨 URGENT: RalteVia", note("d2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, host.getNextStartedService().getIntExtra("stage", 0));

        // a chosen sound keeps the requested level, on a channel of its own with that sound
        Intent s = new Intent(app, AlarmReceiver.class);
        AlarmScheduler.putExtras(s, dose("r1", "reminder", now()).put("level", "discret").put("sound", "raltevia_semnal.wav"));
        new AlarmReceiver().onReceive(app, s);
        String ch = note("r1").getChannelId();
        assertNotEquals("raltevia_v22_discret", ch);
        assertEquals(AlarmScheduler.rawUri(app, "raltevia_semnal"), nm.getNotificationChannel(ch).getSound());
        assertEquals(ch, AlarmScheduler.channelFor(app, "discret", null, "raltevia_semnal"));
    }

    @Test public void extrasRoundTripKeepsTheAlarm() throws Exception {
        JSONObject d = dose("d9", "pre", 0).put("repeatMin", 5).put("repeatMax", 3).put("snoozeMin", 15)
                .put("sound", "x").put("soundUri", "content://s/1");
        d.remove("when");
        Intent i = new Intent();
        AlarmScheduler.putExtras(i, d);
        JSONObject back = AlarmScheduler.alarmFromIntent(i);
        assertEquals(d.length(), back.length());
        for (java.util.Iterator<String> k = d.keys(); k.hasNext(); ) { String key = k.next(); assertEquals(d.get(key).toString(), back.get(key).toString()); }
    }

    private AlarmActivity screen(JSONObject d, int stage) {
        Intent i = new Intent(app, AlarmActivity.class);
        AlarmScheduler.putExtras(i, d);
        i.putExtra("stage", stage);
        return Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
    }

    @Test public void alarmScreenTakesSnoozesAndCloses() throws Exception {
        JSONObject d = dose("d4", "dose", now() + 60000);
        AlarmScheduler.schedule(app, d);
        AlarmActivity a = screen(d, 3);
        View root = a.findViewById(android.R.id.content);
        assertEquals(0xFFB71C1C, ((ColorDrawable) ((ViewGroup) root).getChildAt(0).getBackground()).getColor());
        assertNotNull(find(root, "• Aspirina — 1"));
        find(root, "AM LUAT").performClick(); idle();
        assertTrue(a.isFinishing());
        assertTrue(AlarmScheduler.isDoseTaken(app, "personal", "2026-12-16", "08:00"));
        assertTrue(AlarmScheduler.prefs(app).getString("actions_json", "").contains("\"alarmId\":\"d4\""));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(AlarmForegroundService.class.getName(), host.getNextStoppedService().getComponent().getClassName());

        JSONObject e = dose("d5", "dose", now() + 60000).put("time", "09:00");
        find(screen(e, 1).findViewById(android.R.id.content), "AMÂNĂ 10 MINUTE").performClick();
        assertNotNull(alarmAt(now() + 10 * 60000L));
        assertNotNull(host.getNextStoppedService());

        nm.notify(AlarmScheduler.codeFor("d5"), new Notification());
        find(screen(e, 1).findViewById(android.R.id.content), "ÎNCHIDE").performClick();
        assertNull(note("d5"));
        assertNotNull(host.getNextStoppedService());
        nm.notify(AlarmScheduler.codeFor("d5"), new Notification());
        screen(e, 1).onBackPressed();
        assertNull(note("d5"));
        assertNotNull(host.getNextStoppedService());
        assertFalse(AlarmScheduler.isDoseTaken(app, "personal", "2026-12-16", "09:00"));
    }

    @Test public void alarmSoundLoopsForegroundAndStopsAfterAMinute() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
        Intent i = new Intent(app, AlarmForegroundService.class);
        AlarmScheduler.putExtras(i, dose("d6", "dose", now()).put("level", "foarte"));
        ServiceController<AlarmForegroundService> c = Robolectric.buildService(AlarmForegroundService.class, i).create().startCommand(0, 1);
        ShadowService s = shadowOf(c.get());
        assertTrue((s.getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());
        assertEquals(AlarmActivity.class.getName(), startedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        c.withIntent(i).startCommand(0, 2);     // a second alarm: its sound runs its own full minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(s.isStoppedBySelf());
        assertTrue(players.get(1).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(s.isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test public void watchServiceFiresRecentDueAlarmOnce() throws Exception {
        long now = now();
        JSONArray saved = new JSONArray().put(dose("w4", "reminder", now - 4 * 60000))
                .put(dose("w11", "reminder", now - 11 * 60000));
        AlarmScheduler.prefs(app).edit().putString("alarms_json", saved.toString()).commit();
        ServiceController<AlarmWatchService> c = Robolectric.buildService(AlarmWatchService.class).create().startCommand(0, 1);
        assertEquals(777001, shadowOf(c.get()).getLastForegroundNotificationId());
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotNull(note("w4"));
        assertNull(note("w11"));
        int screens = 0;
        for (String a; (a = startedActivity()) != null; ) if (a.equals(AlarmActivity.class.getName())) screens++;
        assertEquals(1, screens);
        assertTrue(BackgroundMotion.isRunning());
        c.destroy();
        assertFalse(BackgroundMotion.isRunning());
    }

    private void send(SensorManager sm, Sensor s, float... values) {
        for (float value : values) {
            float[] v = s.getType() == Sensor.TYPE_ACCELEROMETER ? new float[]{0, 0, value} : new float[]{value};
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build());
        }
    }

    @Test public void backgroundMotionCountsStepsAndClassesTheWindow() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sm).addSensor(step);
        BackgroundMotion.start(app);
        for (int k = 0; k < 30; k++) send(sm, step, 1);
        BackgroundMotion.tick(app);
        JSONObject d = new JSONObject(BackgroundMotion.getTodayJson(app));
        assertEquals(30, d.getInt("steps"));
        assertEquals(20, d.getInt("walkS"));
        assertEquals("walk", d.getString("cur"));
        assertEquals(21.0, d.getDouble("distM"), 0.01);
    }

    @Test public void accelerometerPeaksAndPressureClassRunStairsAndCar() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), bar = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(acc); shadowOf(sm).addSensor(bar);
        BackgroundMotion.start(app);
        // peaks over 11.8 are steps, at most one per 350 ms; strong shaking with steps is a run
        send(sm, acc, 12, 12, 2); Thread.sleep(360);
        send(sm, acc, 12, 2); Thread.sleep(360);
        send(sm, acc, 12, 2);
        BackgroundMotion.tick(app);
        JSONObject d = new JSONObject(BackgroundMotion.getTodayJson(app));
        assertEquals(3, d.getInt("steps"));
        assertEquals(3, d.getInt("runSteps"));
        Thread.sleep(360);
        send(sm, acc, 12);
        send(sm, bar, 1013.25f, 1012.9f);       // about 3 m up
        BackgroundMotion.tick(app);
        assertEquals(1, new JSONObject(BackgroundMotion.getTodayJson(app)).getInt("stairsSteps"));
        for (int w = 0; w < 3; w++) {           // shaking without steps: car from the third window
            send(sm, acc, 8, 11.5f, 8, 11.5f);
            BackgroundMotion.tick(app);
            assertEquals(w == 2 ? 20 : 0, new JSONObject(BackgroundMotion.getTodayJson(app)).getInt("carS"));
        }
    }

    @Test public void bootRegistersFutureAlarmsAgain() throws Exception {
        JSONArray saved = new JSONArray().put(dose("b1", "dose", now() + 3600000)).put(dose("b0", "dose", now() - 3600000));
        AlarmScheduler.prefs(app).edit().putString("alarms_json", saved.toString()).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(alarmAt(now() + 3600000));
        assertEquals(AlarmWatchService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test public void notificationSnoozeThenTakeCancelsDoseAndPreAlert() throws Exception {
        JSONObject d = dose("d7", "dose", now() + 60000);
        AlarmScheduler.schedule(app, d);
        AlarmScheduler.schedule(app, dose("d7pre", "pre", now() + 30000));
        alarms.fireAlarm(alarmAt(d.getLong("when"))); idle();
        Notification n = note("d7");
        n.actions[1].actionIntent.send(); idle();
        assertNotNull(alarmAt(now() + 60 * 60000L));
        assertNotNull(host.getNextStoppedService());
        n.actions[0].actionIntent.send(); idle();
        assertTrue(AlarmScheduler.prefs(app).getString("actions_json", "").contains("\"alarmId\":\"d7\""));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", AlarmScheduler.prefs(app).getString("alarms_json", ""));
        assertNull(note("d7"));
        assertEquals(AlarmForegroundService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
    }
}
