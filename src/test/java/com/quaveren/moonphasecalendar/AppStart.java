/*
 * Launches the app against a local search server, waits, prints every shown text and draws the
 * decor view into a PNG. NATIVE graphics mode makes that drawing hold real pixels.
 */
package com.quaveren.moonphasecalendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.data.AppSettings;
import searchserver.SearchServer;

/**
 * Starts the app as the launcher does, lets it settle, prints the window's texts top to bottom
 * and writes target/app-start.png. Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Setting the applog system property sends the app's log to standard output.
        if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        HttpServer server = SearchServer.start(0);
        AppSettings.setSearchServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/");
        try {
            Activity activity = AppHarness.launch().get();
            AppHarness.settle(3000);
            View root = activity.getWindow().getDecorView();
            for (String text : AppHarness.texts(root)) System.out.println(text);
            // Sized from the laid-out window. createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window picture: " + png.getAbsolutePath());
        } finally {
            // Stopped even when launching or drawing fails, so the port is freed.
            server.stop(0);
        }
    }
}
