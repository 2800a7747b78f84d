/*
 * Shows a full-screen dose alarm that can appear over the lock screen, built entirely in code from
 * intent extras: a title, body text, a JSON list of medicines and an escalation stage from 1 to 3.
 * The stage picks the colours, the warning message and the vibration strength. Three actions end
 * the screen: taking the dose records it and cancels the slot through AlarmScheduler, snoozing
 * rebuilds a dose spec from the same extras and reschedules it, and closing or going back only
 * clears the notification and stops AlarmForegroundService. The fields copied in onCreate are the
 * shared state that these action methods read, so onCreate must run before any button handler. A
 * new intent replaces the current one and rebuilds the screen.
 */
package ro.raltevia.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Ecranul de alarma plin-ecran (care porneste chiar peste ecranul de blocare).
// Are butoane mari: "Am luat" si "Amana".
public class AlarmActivity extends Activity {
    /**
     * These defaults stay in place when the intent has no extras or lacks a key; medsJson must
     * remain a JSON array string, because onCreate, recordTake and doSnooze all parse it with new
     * JSONArray.
     */
    private String alarmId = "alarm", mod = "personal", date = "", time = "", body = "", medsJson = "[]";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); } // porneste peste ecranul de blocare
        // cere inlaturarea ecranului de blocare
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE); if (km != null) km.requestDismissKeyguard(this, null); } } catch (Exception e) {}
        // FLAG_KEEP_SCREEN_ON keeps the display lit for as long as the alarm is visible; the other
        // two flags repeat the lock-screen behaviour for versions below API 27.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // citeste datele alarmei din extras-urile intent-ului
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle x = getIntent().getExtras();
            // Each getString passes the current field as its default, so a missing key leaves the
            // initial value above.
            alarmId = x.getString("alarmId", alarmId); mod = x.getString("mod", mod); date = x.getString("date", date);
            time = x.getString("time", time); body = x.getString("body", body); medsJson = x.getString("medsJson", medsJson);
        }
        String title = getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getString("title", "RalteVia") : "RalteVia";
        String level = getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getString("level", "tare") : "tare";
        // title, level and stage are read here but not stored; doSnooze reads level from the
        // intent again.
        int stage = getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getInt("stage", 1) : 1;
        // Clamping means the colour and message branches only ever see 1, 2 or 3: for example, a
        // stage of 5 becomes 3 and a stage of 0 becomes 1.
        if (stage > 3) stage = 3; if (stage < 1) stage = 1;
        // culori escaladate: 1 verde (calm), 2 portocaliu (atentie), 3 rosu (urgent)
        int textCol = (stage == 3) ? Color.WHITE : Color.BLACK;
        // accent is used only for the stroke of the outer pulsing ring.
        int accent = (stage == 3) ? Color.parseColor("#ff5252") : (stage == 2 ? Color.parseColor("#ff9800") : Color.parseColor("#2e9e5b"));
        int bgCol = (stage == 3) ? Color.parseColor("#b71c1c") : (stage == 2 ? Color.parseColor("#fff3e0") : Color.parseColor("#e8f5e9"));
        // vibratie dupa nivel; la etapa 3 vibratie "foarte"
        try { Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (v != null) v.vibrate(AlarmScheduler.vibrateFor(stage>=3?"foarte":level), -1); } catch (Exception e) {}

        // density converts dp to pixels: on a screen with density 2.0, fw is round(26 * 2.0) = 52
        // px.
        float d = getResources().getDisplayMetrics().density;
        int fw = Math.round(26 * d); // latimea ramei
        // The FrameLayout stacks the centred column underneath the two full-screen ring views
        // added later, so the borders draw on top of the content while their interiors stay
        // transparent.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(bgCol);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL); col.setPadding(Math.round(36*d), Math.round(24*d), Math.round(36*d), Math.round(24*d));
        FrameLayout.LayoutParams fcp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT); fcp.gravity = Gravity.CENTER;
        root.addView(col, fcp);

        TextView logo = new TextView(this); logo.setText("\u23F0 VesCare"); logo.setTextSize(20); logo.setTextColor(stage==3?Color.WHITE:Color.parseColor("#0b7ea6")); logo.setGravity(Gravity.CENTER); col.addView(logo);
        // The padding values here are raw pixels, unlike the button margins, which are scaled by
        // d.
        TextView tt = new TextView(this); tt.setText(title); tt.setTextSize(36); tt.setTextColor(textCol); tt.setGravity(Gravity.CENTER); tt.setPadding(0,28,0,12); col.addView(tt);
        // mesaj ESCALAT dupa etapa: din ce in ce mai urgent
        TextView esc = new TextView(this);
        if (stage == 3) { esc.setText("\uD83D\uDEA8 A 3-a ALARM\u0102 — URGENT! Doza tot nu a fost confirmat\u0103."); esc.setTextSize(20); esc.setTextColor(Color.WHITE); }
        else if (stage == 2) { esc.setText("\u26A0 A 2-a alarm\u0103 — doza nu a fost confirmat\u0103 \u00EEnc\u0103."); esc.setTextSize(19); esc.setTextColor(Color.parseColor("#e65100")); }
        else { esc.setText("\uD83D\uDFE2 Prima alarm\u0103 — calm, normal."); esc.setTextSize(18); esc.setTextColor(Color.parseColor("#2e7d32")); }
        esc.setGravity(Gravity.CENTER); esc.setPadding(0,0,0,12); col.addView(esc);
        // A null body shows as empty text rather than throwing.
        TextView bodyTv = new TextView(this); bodyTv.setText(body==null?"":body); bodyTv.setTextSize(26); bodyTv.setTextColor(textCol); bodyTv.setGravity(Gravity.CENTER); bodyTv.setPadding(0,0,0,20); col.addView(bodyTv);
        // If medsJson fails to parse, rows stop being added at the point of failure and the
        // exception is swallowed, so the buttons below are still built.
        try {
            JSONArray arr = new JSONArray(medsJson);
            // Entries that are not JSON objects are skipped; keys n and d give the name and the
            // dose, and i is appended in parentheses only when it is non-empty, so
            // {"n":"A","d":"1","i":""} produces a row with no parentheses.
            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                TextView mrow = new TextView(this); mrow.setText("\u2022 " + o.optString("n","") + " — " + o.optString("d","") + (o.optString("i","").isEmpty()?"":" ("+o.optString("i","")+")"));
                mrow.setTextSize(20); mrow.setTextColor(textCol); mrow.setGravity(Gravity.CENTER); mrow.setPadding(0,8,0,8); col.addView(mrow);
            }
        } catch (Exception e) {}

        Button take = new Button(this); take.setText("\u2713 AM LUAT"); take.setTextSize(24); take.setBackgroundColor(Color.parseColor("#2e9e5b")); take.setTextColor(Color.WHITE); take.setPadding(0,32,0,32);
        // finish always runs after recordTake, because recordTake catches every exception itself.
        take.setOnClickListener(v -> { recordTake(); finish(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = Math.round(20*d); col.addView(take, lp);

        Button snooze10 = new Button(this); snooze10.setText("\uD83D\uDE34 AM\u00C2N\u0102 10 MINUTE"); snooze10.setTextSize(19); snooze10.setPadding(0,26,0,26);
        // Snoozes the same alarm by 10 minutes and then closes the screen.
        snooze10.setOnClickListener(v -> { doSnooze(10); finish(); });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp2.topMargin = Math.round(12*d); col.addView(snooze10, lp2);

        Button snoozeH = new Button(this); snoozeH.setText("\uD83D\uDE34 AM\u00C2N\u0102 1 OR\u0102"); snoozeH.setTextSize(19); snoozeH.setPadding(0,26,0,26);
        // Same as the button above, but with 60 minutes.
        snoozeH.setOnClickListener(v -> { doSnooze(60); finish(); });
        LinearLayout.LayoutParams lp2b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp2b.topMargin = Math.round(12*d); col.addView(snoozeH, lp2b);

        Button close = new Button(this); close.setText("\u00CENCHIDE"); close.setTextSize(16);
        // Closing stops the notification and the sound but records no action and does not call
        // cancelDoseById, unlike AM LUAT.
        close.setOnClickListener(v -> { stopAlarmUi(); finish(); });
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp3.topMargin = Math.round(12*d); col.addView(close, lp3);

        // Rama pulsatila: un contur peste tot ecranul care palpaie
        View ring = new View(this);
        // A transparent fill with a stroke of width fw draws only a border in the stage's accent
        // colour.
        GradientDrawable gd = new GradientDrawable(); gd.setColor(Color.TRANSPARENT); gd.setStroke(fw, accent);
        ring.setBackground(gd);
        root.addView(ring, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // un al doilea contur in interior (alb) pentru intensitate maxima
        View ring2 = new View(this); GradientDrawable gd2 = new GradientDrawable(); gd2.setColor(Color.TRANSPARENT); gd2.setStroke(Math.round(6*d), Color.WHITE);
        ring2.setBackground(gd2);
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The inner white ring is inset by fw on every side, so its stroke sits just inside the
        // accent border.
        lp4.setMargins(fw,fw,fw,fw); root.addView(ring2, lp4);
        // Both animations reverse every 750 ms without end, giving a 1.5 s pulse; the two rings
        // pulse in step but over different alpha ranges.
        try { ObjectAnimator a1 = ObjectAnimator.ofFloat(ring, "alpha", 0.35f, 1f); a1.setDuration(750); a1.setRepeatMode(ValueAnimator.REVERSE); a1.setRepeatCount(ValueAnimator.INFINITE); a1.start();
            ObjectAnimator a2 = ObjectAnimator.ofFloat(ring2, "alpha", 0.25f, 0.90f); a2.setDuration(750); a2.setRepeatMode(ValueAnimator.REVERSE); a2.setRepeatCount(ValueAnimator.INFINITE); a2.start();
        } catch (Exception e) {}
        // The content is set only after every view has been built and added to root.
        setContentView(root);
    }

    @Override protected void onNewIntent(Intent i) {
        // setIntent makes getIntent return the new alarm's extras, which onCreate and doSnooze
        // both read.
        super.onNewIntent(i); setIntent(i);
        recreate(); // reia extras-urile de pe intent-ul nou
    }

    /**
     * Pressing back behaves like INCHIDE.
     */
    @Override public void onBackPressed() { stopAlarmUi(); super.onBackPressed(); }

    private void stopAlarmUi() { // anuleaza notificarea si opreste serviciul (sunetul in bucla)
        // Each step has its own try, so a failed cancel still lets the service stop; recordTake
        // uses the same codeFor(alarmId) id, so it clears the same notification.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(AlarmScheduler.codeFor(alarmId)); } catch (Exception e) {}
        try { stopService(new Intent(this, AlarmForegroundService.class)); } catch (Exception e) {}
    }

    private void recordTake() {
        try {
            // The whole method is a single try: if medsJson does not parse, nothing is recorded or
            // cancelled and the service keeps playing.
            JSONObject a = new JSONObject(); a.put("type","take"); a.put("alarmId",alarmId); a.put("mod",mod); a.put("date",date); a.put("time",time); a.put("body",body); a.put("meds", new JSONArray(medsJson));
            AlarmScheduler.recordAction(this, a);
            AlarmScheduler.cancelDoseById(this, alarmId, mod, date, time); // nu mai reporni alarma pt acest slot
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AlarmScheduler.codeFor(alarmId));
            stopService(new Intent(this, AlarmForegroundService.class)); // opreste sunetul la "am luat"
        } catch (Exception e) {}
    }
    private void doSnooze(int mins) {
        try {
            // The spec mirrors the current alarm: id, kind "dose" and a fixed title, plus level,
            // sound, soundUri, repeatMin (default 10) and repeatMax (default 6) copied from the
            // intent.
            JSONObject spec = new JSONObject();
            spec.put("id", alarmId); spec.put("kind","dose"); spec.put("title","RalteVia"); spec.put("body", body);
            spec.put("level", getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getString("level","tare") : "tare");
            spec.put("sound", getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getString("sound","") : "");
            spec.put("soundUri", getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getString("soundUri","") : "");
            spec.put("mod", mod); spec.put("date", date); spec.put("time", time);
            spec.put("meds", new JSONArray(medsJson));
            spec.put("repeatMin", getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getInt("repeatMin",10) : 10);
            spec.put("repeatMax", getIntent()!=null&&getIntent().getExtras()!=null ? getIntent().getExtras().getInt("repeatMax",6) : 6);
            // mins is 10 or 60 depending on the button; this path cancels the notification and
            // stops the sound service.
            AlarmScheduler.snooze(this, spec, mins);
            // anuleaza notificarea alarmei curente si opreste sunetul
            stopAlarmUi();
        } catch (Exception e) {}
    }
}
