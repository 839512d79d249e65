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
    private static final String SOUND = "com.quaveren.moonphasecalendar.MESSAGE.SOUND";

    @Test
    public void aPickedSoundIsHandedBack() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO);
        // MediaPlayer plays the sounds that are clicked; Robolectric's needs to be told their length
        for (int sound : new int[]{R.raw.silence, R.raw.alarm01, R.raw.birds, R.raw.frogs, R.raw.grasshopper}) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource(context(),
                            android.net.Uri.parse("android.resource://" + context().getPackageName() + "/" + sound)),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        }
        String current = "android.resource://" + context().getPackageName() + "/" + R.raw.silence;
        SoundActivity activity = Robolectric.buildActivity(SoundActivity.class,
                new Intent(context(), SoundActivity.class).putExtra(SOUND, current)).setup().get();
        settle(3000);
        RecyclerView list = activity.findViewById(R.id.sounds);
        assertTrue(list.getAdapter().getItemCount() >= 4);
        // the list ends where the player panel begins
        assertTrue(list.getBottom() <= activity.findViewById(R.id.audio_name).getTop());
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 1400);
        click(list.findViewHolderForAdapterPosition(2).itemView);
        click(activity.findViewById(R.id.fab));
        settle(4000);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(SOUND).contains("\\/" + R.raw.frogs));
    }
}
