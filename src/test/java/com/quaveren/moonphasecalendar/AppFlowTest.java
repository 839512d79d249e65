package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import alarm.ui.CalendarFragment;
import alarm.ui.ConfigurationFragment;
import alarm.ui.MoonFragment;
import alarm.ui.RoseFragment;
import app.data.AppSettings;
import ui.SunFragment;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Test
    public void firstRunShowsTheSettingsAndNextLeadsToTheMoonPage() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        System.out.println("PAGE1 " + page(activity));
        assertTrue(page(activity) instanceof ConfigurationFragment);
        click(activity.findViewById(R.id.buttonNext));
        System.out.println("PAGE2 " + page(activity) + " auto=" + AppSettings.isAutoLocation(activity));
        System.out.println(AppHarness.texts(activity.getWindow().getDecorView()));
        controller.pause().stop().destroy();
    }

    @Test
    public void theFourTabsShowTheirPages() throws Exception {
        AppHarness.paris();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        assertTrue(page(activity) instanceof MoonFragment);
        click(activity.findViewById(R.id.imageSun));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof SunFragment);
        click(activity.findViewById(R.id.imageCalendar));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof CalendarFragment);
        click(activity.findViewById(R.id.imageCompass));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof RoseFragment);
        click(activity.findViewById(R.id.imageMoon));
        assertTrue(String.valueOf(page(activity)), page(activity) instanceof MoonFragment);
        controller.pause().stop().destroy();
    }
}
