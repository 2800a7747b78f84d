/*
 * The app's start on this machine: Robolectric plays the Android host, creating RalteViaApp from
 * the manifest and taking the launcher MainActivity through its lifecycle, as a tap on the icon
 * would. Surefire's default patterns skip this class; run it with: mvn -q test -Dtest=StartApp
 */
package ro.raltevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", previous stage \"" + RalteViaApp.prevStage
                + "\", boot marker \"" + RalteViaApp.readMarker(app) + "\"");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity resumed, page " + shadowOf(web).getLastLoadedUrl()
                + ", boot marker \"" + RalteViaApp.readMarker(app) + "\"");
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("watch service started: " + (service == null ? "no" : service.getComponent().getShortClassName()));
    }
}
