/*
 * Keeps a startup-stage marker in a file in internal storage so the app can tell at launch how far
 * the previous run got. onCreate reads the old marker before writing "app", and switches to
 * software rendering if the last run stopped in a WebView stage. It also installs
 * MainActivity.CrashHandler, which receives the previously installed handler. Other code calls
 * mark to record later stages.
 */
package ro.raltevia.app;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class RalteViaApp extends Application {

    // ultima etapa de pornire atinsa la rularea anterioara
    public static String prevStage;
    // randare software daca rularea anterioara s-a oprit in etapele WebView
    public static boolean softRender;

    // marker de pornire: etapa curenta, scrisa pe disc
    public static void mark(Context c, String s) {
        // Overwrites the file with the single stage name; failures are ignored, so a missed write
        // leaves the older stage in place.
        try {
            File f = new File(c.getFilesDir(), "boot_marker.txt");
            FileWriter fw = new FileWriter(f);
            fw.write(s); fw.flush(); fw.close();
        } catch (Throwable ignore) {}
    }

    public static String readMarker(Context c) {
        // Returns only the first line, or "" when the file is missing, empty or unreadable.
        try {
            File f = new File(c.getFilesDir(), "boot_marker.txt");
            if (!f.exists()) return "";
            BufferedReader br = new BufferedReader(new FileReader(f));
            String l = br.readLine(); br.close();
            return l != null ? l : "";
        } catch (Throwable ignore) { return ""; }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // citim marker-ul lasat de rularea anterioara inainte de a-l suprascrie
            prevStage = readMarker(this);
            // Those three stages mean the previous run ended during WebView setup or page loading.
            if ("webview".equals(prevStage) || "pagestarted".equals(prevStage)
                    || "loadurl".equals(prevStage)) {
                softRender = true;
            }
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new MainActivity.CrashHandler(this, prev));
            // Written last, so the marker read above still reflects the previous run.
            mark(this, "app");
        } catch (Throwable t) {}
    }
}
