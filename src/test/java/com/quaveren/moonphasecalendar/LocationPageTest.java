package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import alarm.ui.LocationFragment;
import alarm.ui.MoonFragment;
import app.data.AppSettings;

/** Setting the location by hand on the location page, which shows it on a map. */
@RunWith(RobolectricTestRunner.class)
public class LocationPageTest {

    @Test
    public void aLocationEnteredByHandIsKept() throws Exception {
        AppHarness.paris();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        activity.setTimeEnabled(false, true);
        settle(2000);
        assertTrue(page(activity) instanceof LocationFragment);
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        click(activity.findViewById(R.id.edit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name)).setText("Reykjavik");
        ((TextView) dialog.findViewById(R.id.latitude)).setText("64.15");
        ((TextView) dialog.findViewById(R.id.longitude)).setText("-21.94");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
        click(activity.findViewById(R.id.buttonNext));
        settle(1500);
        assertTrue(page(activity) instanceof MoonFragment);
        assertEquals(64.15, AppSettings.getLatitude(activity), 0.01);
        assertEquals(-21.94, AppSettings.getLongitude(activity), 0.01);
        assertEquals("Reykjavik", AppSettings.getLocationName(activity));
        controller.pause().stop().destroy();
    }
}
