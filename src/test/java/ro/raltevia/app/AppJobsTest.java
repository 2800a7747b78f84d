/*
 * Robolectric tests of the app's start, crash recording, main screen and widget. Each test drives
 * the real application and activity through the lifecycle, then checks the shared preferences,
 * scheduled alarms and started services they leave behind. The boot marker written by
 * RalteViaApp.mark links the tests: a start whose marker is left at an unfinished stage turns on
 * software rendering for the next start. setUp resets the static flags the tests read, because
 * RalteViaApp.softRender and MainActivity.resumed are static.
 */
package ro.raltevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2, 3 and 11 of ../shared/JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Application app;

    /**
     * Static flags reset so each test starts with hardware rendering and no resumed activity,
     * whatever an earlier test left.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RalteViaApp.softRender = false;
        MainActivity.resumed = false;
    }

    private static final String DOSE = "{\"id\":\"doza_2030-01-01_08:00\",\"kind\":\"dose\",\"title\":\"RalteVia\","
            + "\"body\":\"Aspirina — 1\",\"level\":\"tare\",\"mod\":\"personal\",\"date\":\"2030-01-01\",\"time\":\"08:00\","
            + "\"meds\":[{\"n\":\"Aspirina\",\"d\":\"1\",\"i\":\"\"}],\"when\":1893484800000}";

    @Test public void appStartReadsMarkerAndInstallsCrashHandler() {
        // A no-op handler is installed first, so the instanceof check proves onCreate replaced it.
        Thread.UncaughtExceptionHandler prev = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(prev);
        // A marker left at "loadurl" stands for a previous run that never finished loading the
        // page, which onCreate must answer with software rendering.
        RalteViaApp.mark(app, "loadurl");
        app.onCreate();
        assertEquals("loadurl", RalteViaApp.prevStage);
        assertTrue(RalteViaApp.softRender);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainActivity.CrashHandler);
        // onCreate overwrites the marker with "app" after reading it, so a second start no longer
        // sees "loadurl".
        assertEquals("app", RalteViaApp.readMarker(app));

        RalteViaApp.softRender = false;
        // With the marker now "app", this start counts as clean and leaves softRender false.
        app.onCreate();
        assertFalse(RalteViaApp.softRender);
    }

    @Test public void crashIsRecordedThenHandedOnWithMarkerUnchanged() {
        Throwable[] seen = new Throwable[1];
        RalteViaApp.mark(app, "pagestarted");
        RuntimeException boom = new RuntimeException("boom");
        // The handler wraps the previous handler, which here only captures the throwable so the
        // test can check it was passed on unchanged.
        new MainActivity.CrashHandler(app, (t, e) -> seen[0] = e).uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, seen[0]);
        assertTrue(AlarmScheduler.prefs(app).getString("log_errors", "").contains("boom"));
        // Recording the crash must not move the marker, or the next start could not tell which
        // stage failed.
        assertEquals("pagestarted", RalteViaApp.readMarker(app));
    }

    @Test public void mainScreenLoadsPageAndBridgeSchedulesAndSetsNextDose() throws Exception {
        assertNotNull(app.getAssets().open("index.html"));
        RalteViaApp.softRender = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("loadurl", RalteViaApp.readMarker(app));
        // Finishing the page load moves the marker past "loadurl", which the following onCreate
        // reads as a clean run.
        sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
        RalteViaApp.softRender = false;                // the next run, in a fresh process
        app.onCreate();
        assertFalse("a clean run keeps hardware rendering next time", RalteViaApp.softRender);
        assertEquals(AlarmWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The activity was resumed by setup(), so the scheduler reports the app in the foreground.
        assertTrue(AlarmScheduler.isAppForeground(app));

        MainActivity.Bridge bridge = (MainActivity.Bridge) sw.getJavascriptInterface("RalteVia");
        bridge.scheduleAlarm(DOSE);
        assertEquals(1893484800000L, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        bridge.setNextDose(DOSE);
        SharedPreferences w = app.getSharedPreferences("raltevia_widget", 0);
        assertEquals("08:00", w.getString("time", ""));
        assertEquals("doza_2030-01-01_08:00", w.getString("alarmId", ""));
        // todayJson is only checked for a "steps" key, not for its full content.
        assertTrue(bridge.todayJson().contains("\"steps\""));
    }

    @Test public void widgetShowsNextDoseAndTakeButtonRecordsTheTake() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A bound widget instance must exist before setNextDose, so the update has a view to
        // render.
        int id = widgets.createWidget(NextDoseWidget.class, R.layout.widget_nextdose);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RalteVia")).setNextDose(DOSE);
        View v = widgets.getViewFor(id);
        assertEquals("RalteVia", ((TextView) v.findViewById(R.id.widgetTitle)).getText().toString());
        assertEquals("Aspirina — 1", ((TextView) v.findViewById(R.id.widgetBody)).getText().toString());
        assertEquals("08:00", ((TextView) v.findViewById(R.id.widgetTime)).getText().toString());
        v.findViewById(R.id.widgetTake).performClick();
        // Lets the main-thread work queued by the click run before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlarmScheduler.prefs(app).getString("actions_json", "").contains("doza_2030-01-01_08:00"));
        assertTrue(AlarmScheduler.isDoseTaken(app, "personal", "2030-01-01", "08:00"));
    }
}
