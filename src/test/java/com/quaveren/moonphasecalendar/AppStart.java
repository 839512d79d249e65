package com.quaveren.moonphasecalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
        if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        HttpServer server = SearchServer.start(0);
        AppSettings.setSearchServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            settle(5000);
            View root = activity.getWindow().getDecorView();
            for (String text : texts(root)) System.out.println(text);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window picture: " + png.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Lets the app's background threads and the main looper run for the given real time, moving
     * the clock along so that delayed work comes due.
     */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** The shown, non-empty texts of the window, top to bottom, then left to right. */
    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        views.sort(Comparator.comparingInt((View v) -> location(v)[1]).thenComparingInt(v -> location(v)[0]));
        List<String> texts = new ArrayList<>();
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static int[] location(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy;
    }

    private static void collect(View view, List<View> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
