/*
 * Counts steps and classifies movement in the background, keeping per-day totals as JSON strings
 * in SharedPreferences. start registers a single listener on the step detector, accelerometer and
 * pressure sensors. onSensorChanged then builds up step counts, acceleration sums and an altitude
 * range for the current window. tick must be called every 20 s after start: it classifies that
 * window using those values and the last GPS speed, adds fixed 20 s durations, steps and distance
 * to today's record, and resets the window. Steps go into pendingSteps while running and reach
 * storage only through flushSteps, which is called from tick and from stop.
 */
package ro.raltevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Monitorizare in fundal: pasi, timp in fiecare activitate si distanta
 * zilnica, in ferestre de 20 s. Fara senzor hardware de pasi, pasii se
 * detecteaza din varfurile accelerometrului.
 */
public class BackgroundMotion implements SensorEventListener {
    /**
     * SharedPreferences file name; each day is stored under "day_" plus its yyyy-MM-dd key.
     */
    public static final String PREFS = "raltevia_monitor";
    /**
     * Single running monitor; null means stopped, and addSteps, flushSteps, tick and getTodayJson
     * all branch on it.
     */
    private static BackgroundMotion instance;

    private final Context app;
    private final SensorManager sm;
    private Sensor stepDetector, accel, pressure;
    private boolean hasStepDetector = false;

    private int stepsWindow = 0;     // pasi in fereastra curenta (20 s)
    private int pendingSteps = 0;    // pasi neconsemnati inca
    /**
     * Running sums of acceleration magnitude and of its square over the window, from which tick
     * derives the mean and variance.
     */
    private double accelSum = 0, accelSq = 0; private int accelN = 0;
    /**
     * NaN means no pressure reading yet in this window.
     */
    private double altMin = Double.NaN, altMax = Double.NaN;
    private long windowStart = 0;
    /**
     * Consecutive windows with vibration but no steps or speed; the third one is classed as car.
     */
    private int stillWindows = 0;
    private double lastMag = 0;
    /**
     * Time of the last accelerometer peak counted as a step; it enforces the 350 ms gap.
     */
    private long lastPeakAt = 0;

    private BackgroundMotion(Context ctx) {
        app = ctx.getApplicationContext();
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Does nothing if a monitor already exists or there is no SensorManager. Each sensor that is
     * present gets registered, and instance is set only after registration, so a tick running
     * under the same class lock never sees a half-built monitor.
     */
    public static synchronized void start(Context ctx) {
        try {
            if (instance != null) return;
            BackgroundMotion m = new BackgroundMotion(ctx);
            if (m.sm == null) return;
            m.stepDetector = m.sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            m.accel = m.sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            m.pressure = m.sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // Decides whether steps come from the hardware detector or from accelerometer peaks in
            // onSensorChanged.
            m.hasStepDetector = (m.stepDetector != null);
            if (m.stepDetector != null)
                m.sm.registerListener(m, m.stepDetector, SensorManager.SENSOR_DELAY_NORMAL);
            if (m.accel != null)
                m.sm.registerListener(m, m.accel, SensorManager.SENSOR_DELAY_NORMAL);
            if (m.pressure != null)
                m.sm.registerListener(m, m.pressure, SensorManager.SENSOR_DELAY_NORMAL);
            m.windowStart = System.currentTimeMillis();
            instance = m;
            AlarmScheduler.recordStep(ctx, "monitorizare fundal pornita (pasi hardware: "
                    + (m.hasStepDetector ? "da" : "nu - rezerva accelerometru") + ")");
        } catch (Exception e) {
            AlarmScheduler.recordError(ctx, "BackgroundMotion start: " + e);
        }
    }

    /** Opreste monitorizarea si consemneaza pasii ramasi. */
    public static synchronized void stop() {
        try {
            if (instance != null) flushSteps(null);
        } catch (Exception ignore) {}
        try {
            if (instance != null && instance.sm != null) instance.sm.unregisterListener(instance);
        } catch (Exception ignore) {}
        // Cleared even if unregistering threw, so a later start can create a fresh monitor.
        instance = null;
    }

    public static boolean isRunning() { return instance != null; }

    /**
     * Local date from the device clock; Locale.ROOT keeps the key's digits and format independent
     * of the user's language.
     */
    static String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored record, or a new zeroed one when it is missing or fails to parse; the new
     * one is not stored until saveDay.
     */
    static JSONObject dayRecord(Context ctx, String day) {
        try {
            String raw = prefs(ctx).getString("day_" + day, null);
            if (raw != null) return new JSONObject(raw);
        } catch (Exception ignore) {}
        JSONObject o = new JSONObject();
        try {
            o.put("date", day);
            o.put("steps", 0);
            o.put("walkS", 0);
            o.put("stairsS", 0);
            o.put("runS", 0);
            o.put("carS", 0);
            o.put("walkSteps", 0);
            o.put("stairsSteps", 0);
            o.put("runSteps", 0);
            o.put("distM", 0);
            o.put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignore) {}
        return o;
    }

    static void saveDay(Context ctx, JSONObject day) {
        try {
            day.put("updatedAt", System.currentTimeMillis());
            // The key comes from the record's own date, so a record read yesterday and saved after
            // midnight still goes to yesterday; apply writes asynchronously.
            prefs(ctx).edit().putString("day_" + day.optString("date", todayKey()),
                    day.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * While running, steps are only added to pendingSteps and written at the next flush; otherwise
     * each call is a read-add-write on today's record.
     */
    static void addSteps(Context ctx, int n) {
        try {
            BackgroundMotion m = instance;
            if (m != null) {
                m.pendingSteps += n;
                return;
            }
            // fara monitorizare pornita, pasii se consemneaza imediat
            JSONObject d = dayRecord(ctx, todayKey());
            d.put("steps", d.optInt("steps", 0) + n);
            saveDay(ctx, d);
        } catch (Exception ignore) {}
    }

    static void flushSteps(Context ctx) {
        try {
            BackgroundMotion m = instance;
            if (m == null || m.pendingSteps <= 0) return;
            Context c = (ctx != null) ? ctx : m.app;
            if (c == null) return;
            // The counter is zeroed before the write, e.g. 12 pending with 500 stored gives 512
            // and pending 0.
            int n = m.pendingSteps;
            m.pendingSteps = 0;
            JSONObject d = dayRecord(c, todayKey());
            d.put("steps", d.optInt("steps", 0) + n);
            saveDay(c, d);
        } catch (Exception ignore) {}
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        try {
            if (ev.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                stepsWindow++;
                addSteps(app, 1);
            } else if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = ev.values[0], y = ev.values[1], z = ev.values[2];
                // Magnitude in m/s² does not depend on how the phone is held, so the variance
                // reflects shaking rather than orientation.
                double mag = Math.sqrt(x * x + y * y + z * z);
                accelSum += mag; accelSq += mag * mag; accelN++;
                lastMag = mag;
                if (!hasStepDetector) {
                    long now = System.currentTimeMillis();
                    // Used only without a hardware detector: a sample above 11.8 counts as a step
                    // only if at least 350 ms have passed since the last one, so a run of high
                    // samples yields about one step every 350 ms.
                    if (mag > 11.8 && now - lastPeakAt > 350) {
                        lastPeakAt = now;
                        stepsWindow++;
                        addSteps(app, 1);
                    }
                }
            } else if (ev.sensor.getType() == Sensor.TYPE_PRESSURE) {
                // Only the difference between min and max is used later, so the fixed sea-level
                // reference does not affect the result.
                double h = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                        ev.values[0]);
                if (Double.isNaN(altMin) || h < altMin) altMin = h;
                if (Double.isNaN(altMax) || h > altMax) altMax = h;
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onAccuracyChanged(Sensor s, int acc) {}

    /** Ultima viteza GPS disponibila, in km/h (0 daca nu exista). */
    static double lastSpeedKmh(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return 0;
            Location best = null;
            String[] providers = {LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String pr : providers) {
                try {
                    Location l = lm.getLastKnownLocation(pr);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignore) {}
            }
            if (best == null) return 0;
            if (System.currentTimeMillis() - best.getTime() > 120000) return 0;
            if (!best.hasSpeed()) return 0;
            return best.getSpeed() * 3.6;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Fereastra de 20 s: clasifica activitatea + consemnare timp/distanta. */
    public static void tick(Context ctx) {
        synchronized (BackgroundMotion.class) {
            try {
                BackgroundMotion m = instance;
                if (m == null) return;
                long now = System.currentTimeMillis();
                int steps = m.stepsWindow;
                // Variance is E[x²] minus mean², clamped at 0 against rounding; e.g. samples 9 and
                // 11 give mean 10, mean square 101, variance 1.
                double mean = m.accelN > 1 ? m.accelSum / m.accelN : 0;
                double var = m.accelN > 1
                        ? Math.max(0, m.accelSq / m.accelN - mean * mean) : 0;
                // The altitude range: e.g. 100.2 to 102.0 gives 1.8, and
                // with any steps that reaches the 1.5 stairs threshold.
                double altRange = (!Double.isNaN(m.altMin) && !Double.isNaN(m.altMax))
                        ? (m.altMax - m.altMin) : 0;
                double speedKmh = lastSpeedKmh(ctx);
                // e.g. 40 steps in the window give 2.0 steps per second, which counts as run.
                double cadence = steps / 20.0; // pasi pe secunda

                String cls;
                // Check order matters: 20 km/h or more means car even when steps were counted,
                // step-based classes come before speed-only ones, and vibration is the last
                // resort.
                if (speedKmh >= 20) {
                    cls = "car";
                } else if (steps > 0 && altRange >= 1.5) {
                    cls = "stairs";
                } else if (cadence >= 2.0 || (steps > 0 && var > 6)) {
                    cls = "run";
                } else if (steps > 0) {
                    cls = "walk";
                } else if (speedKmh >= 7) {
                    cls = "run";
                } else if (speedKmh >= 1) {
                    cls = "walk";
                } else if (var > 1.5) {
                    // vibratii fara pasi si fara viteza: dupa 3 ferestre, masina
                    cls = (++m.stillWindows >= 3) ? "car" : "idle";
                } else {
                    m.stillWindows = 0;
                    cls = "idle";
                }
                // Walk, stairs and run reset the counter; car and idle leave it as it is.
                if (!"car".equals(cls) && !"idle".equals(cls)) m.stillWindows = 0;

                // The flush saves pending steps first, so the record read next already includes
                // them and the save below does not overwrite them with stale totals.
                flushSteps(ctx);

                // Idle windows write nothing, so "cur" keeps the last non-idle class.
                if (!"idle".equals(cls)) {
                    JSONObject d = dayRecord(ctx, todayKey());
                    if ("walk".equals(cls)) {
                        d.put("walkS", d.optInt("walkS", 0) + 20);
                        d.put("walkSteps", d.optInt("walkSteps", 0) + steps);
                        // Distance is estimated per step: 0.7 for walking, 0.5 on stairs and 0.9
                        // running, e.g. 30 walking steps add 21; car windows add time and speed
                        // but no distance.
                        d.put("distM", d.optDouble("distM", 0) + steps * 0.7);
                    } else if ("stairs".equals(cls)) {
                        d.put("stairsS", d.optInt("stairsS", 0) + 20);
                        d.put("stairsSteps", d.optInt("stairsSteps", 0) + steps);
                        d.put("distM", d.optDouble("distM", 0) + steps * 0.5);
                    } else if ("run".equals(cls)) {
                        d.put("runS", d.optInt("runS", 0) + 20);
                        d.put("runSteps", d.optInt("runSteps", 0) + steps);
                        d.put("distM", d.optDouble("distM", 0) + steps * 0.9);
                    } else if ("car".equals(cls)) {
                        d.put("carS", d.optInt("carS", 0) + 20);
                        d.put("lastSpeedKmh", Math.round(speedKmh));
                    }
                    d.put("cur", cls);
                    saveDay(ctx, d);
                }

                // The window resets even when idle, so the next classification sees only new data.
                m.stepsWindow = 0;
                m.accelSum = 0; m.accelSq = 0; m.accelN = 0;
                m.altMin = Double.NaN; m.altMax = Double.NaN;
                m.windowStart = now;
            } catch (Exception e) {
                AlarmScheduler.recordError(ctx, "BackgroundMotion tick: " + e);
            }
        }
    }

    /** Activitatea de azi, ca JSON. */
    public static String getTodayJson(Context ctx) {
        try {
            JSONObject o = dayRecord(ctx, todayKey());
            o.put("running", isRunning());
            BackgroundMotion m = instance;
            o.put("hasStepDetector", m != null && m.hasStepDetector);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
