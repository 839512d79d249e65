/*
 * Opens SoundActivity with the current sound's URI in the SOUND extra and tests it with storage
 * access denied and granted. When access is denied, the activity must start playing the current
 * sound straight away. When access is granted, it lists sounds, and a row click followed by the
 * action button returns the chosen URI with RESULT_OK. appSounds gives Robolectric's MediaPlayer a
 * length for each raw sound so that preparing them does not fail.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.context;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking an alarm's sound from the app's own sounds. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {
    /**
     * The same key carries the incoming current sound and the returned pick.
     */
    private static final String SOUND = "com.quaveren.moonphasecalendar.MESSAGE.SOUND";

    /** MediaPlayer plays the app's sounds; Robolectric's needs to be told their length. */
    private static void appSounds() {
        // Each sound is registered under its android.resource URI, the same form the tests build
        // for the current sound.
        for (int sound : new int[]{R.raw.silence, R.raw.alarm01, R.raw.birds, R.raw.frogs, R.raw.grasshopper}) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource(context(),
                            android.net.Uri.parse("android.resource://" + context().getPackageName() + "/" + sound)),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    @Test
    public void withoutStorageAccessTheCurrentSoundPlaysAtOnce() throws Exception {
        appSounds();
        String current = "android.resource://" + context().getPackageName() + "/" + R.raw.frogs;
        SoundActivity activity = Robolectric.buildActivity(SoundActivity.class,
                new Intent(context(), SoundActivity.class).putExtra(SOUND, current)).setup().get();
        settle(1000);
        // the user denies the storage permission
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // A shown name, a visible pause button and a hidden play button together mean the current
        // sound is playing.
        assertTrue(AppHarness.text(activity.getWindow().getDecorView(), R.id.audio_name).length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPickedSoundIsHandedBack() throws Exception {
        // Both storage permissions are granted up front, so the activity lists the sounds without
        // asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO);
        appSounds();
        String current = "android.resource://" + context().getPackageName() + "/" + R.raw.silence;
        SoundActivity activity = Robolectric.buildActivity(SoundActivity.class,
                new Intent(context(), SoundActivity.class).putExtra(SOUND, current)).setup().get();
        settle(3000);
        RecyclerView list = activity.findViewById(R.id.sounds);
        assertTrue(list.getAdapter().getItemCount() >= 4);
        // the list ends where the player panel begins
        assertTrue(list.getBottom() <= activity.findViewById(R.id.audio_name).getTop());
        // Laid out at a fixed size so findViewHolderForAdapterPosition finds bound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1400);
        // The row at position 2 must be frogs, as the final check shows.
        click(list.findViewHolderForAdapterPosition(2).itemView);
        click(activity.findViewById(R.id.fab));
        // A long settle so the activity can finish and set its result.
        settle(4000);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The URI comes back as JSON-escaped text, hence the escaped slash before the frogs id.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(SOUND).contains("\\/" + R.raw.frogs));
    }
}
