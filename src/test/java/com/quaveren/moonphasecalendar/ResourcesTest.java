/*
 * Checks resources against the code that uses them. Every file in the layout folder must inflate
 * under the app theme. A hard-coded raw resource number must still name the alarm sound entry, and
 * that entry must hold a file that starts with a RIFF header.
 */
package com.quaveren.moonphasecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesWithTheAppTheme() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The path is relative to the working directory, so the test must run from the module
        // root; anywhere else listFiles gives null and the assert fails.
        File[] layouts = new File("src/main/res/layout").listFiles();
        assertNotNull(layouts);
        for (File file : layouts) {
            // "main.xml" becomes "main", the bare name getIdentifier expects.
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            // The FrameLayout parent only supplies layout params; false leaves the view
            // unattached.
            View view = LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
            assertNotNull(name, view);
        }
    }

    @Test
    public void defaultAlarmSoundKeepsTheNumberTheCodeWrites() throws Exception {
        // AlarmSetupFragment writes this number into the default sound's URI
        Context context = RuntimeEnvironment.getApplication();
        // Resource ids are assigned at build time, so this fails once the resources shift and the
        // number stored in the code no longer names this entry.
        assertEquals("dangerous_alarm_clock", context.getResources().getResourceEntryName(2131951616));
        try (InputStream in = context.getResources().openRawResource(2131951616)) {
            byte[] head = new byte[4];
            // Also fails if the raw file holds fewer than four bytes.
            assertEquals(4, in.read(head));
            assertEquals("RIFF", new String(head, StandardCharsets.US_ASCII));
        }
    }
}
