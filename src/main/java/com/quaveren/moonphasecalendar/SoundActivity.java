/*
 * Lets the user pick a sound from a list holding the bundled default sounds, minus the first, plus
 * device audio files when storage reading is allowed. Tapping the floating button saves the chosen
 * sound as JSON and hands it to AppUtils.finishWithResult. Start-up runs as a chain: onCreate
 * wires the views behind a loading placeholder, and the permission answer calls initPlayer whether
 * or not access was granted. initPlayer creates the single MediaPlayer and calls loadSounds, and
 * the loaded list replaces the placeholder through restoreSelection and starts playback. The
 * sounds list, selectedIndex and the player are shared by every control handler. While a sound
 * plays, scheduleProgressPoll and pollPlayback call each other to keep the time labels and the
 * seek bar current.
 */
package com.quaveren.moonphasecalendar;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AppUtils;

import app.almanac.SoundItem;
import app.obdanor.LoadingAdapter;
import app.obdanor.SoundAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.moonphasecalendar.services.AlarmWorker;

import java.time.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SoundActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView currentTimeView, totalTimeView;
    private TextView audioNameView;
    private ImageView prevButton, nextButton;
    private ImageView playButton, pauseButton;
    /**
     * Raw list holding SoundItem values, so every read casts back to SoundItem. Each load clears
     * and refills this same list, and the adapter built in restoreSelection is given it.
     */
    private final ArrayList sounds = new ArrayList<>();
    /**
     * Last playback position in milliseconds, read from the player or from the seek bar.
     */
    private int currentPosition;
    /**
     * Index into sounds of the selected entry. playSound sets it only after playback starts, while
     * the previous and next handlers set it before calling playSound.
     */
    private int selectedIndex = 0;
    /**
     * Length of the current track in milliseconds. formatTime chooses its layout from this field,
     * not from its argument, so updateProgress sets it before formatting any time.
     */
    private int duration;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    private SoundAdapter adapter;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback hands the answer to onPermissionResult.
     */
    ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult((Boolean) isGranted));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sounds);

        recyclerView = findViewById(R.id.sounds);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Placeholder shown until restoreSelection swaps in a SoundAdapter over the loaded list;
        // its cancel and retry callbacks do nothing.
        LoadingAdapter loadingAdapter = new LoadingAdapter();
        loadingAdapter.setListener(new LoadingAdapter.LoadingListener() {
            @Override public void onCancel() {}
            @Override public void onRetry() {}
        });
        recyclerView.setAdapter(loadingAdapter);

        currentTimeView = findViewById(R.id.current);
        totalTimeView = findViewById(R.id.total);
        audioNameView = findViewById(R.id.audio_name);

        prevButton = findViewById(R.id.prev);
        nextButton = findViewById(R.id.next);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        seekBar = findViewById(R.id.seekbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        AlarmWorker.cancelWork(this);
        fab.setOnClickListener((View v) -> onFabClicked(v));

        // The permission check is the second task given to AppUtils.runInBackground, with an empty
        // first task. Everything after it, including creating the player, follows from the
        // permission answer.
        AppUtils.runInBackground(this, () -> {}, () ->
                onPermissionCheck());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The player is stopped only while playing, then released, and the reference is
            // dropped so the null checks in the handlers see no player.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onPermissionCheck() {
        // When a rationale should be shown, the request is launched after a one-second sleep step;
        // otherwise it is launched at once. Both branches launch the same READ_EXTERNAL_STORAGE
        // request.
        if (shouldShowRequestPermissionRationale(
                android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AppUtils.runInBackground(this, () -> SystemClock.sleep(1000), () ->
                    requestStoragePermission());
        } else {
            permissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void requestStoragePermission() {
        permissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void loadSounds() {
        try {
            // Works on a new ArrayList so the list returned by defaultSounds is not changed; the
            // first default entry is removed and never offered.
            ArrayList<SoundItem> loadedSounds = new ArrayList<>(SoundItem.defaultSounds(this));
            loadedSounds.remove(0);
            // With read permission, queryAudioFiles appends device audio in the background before
            // applySounds installs the list. Without it, only the default sounds are installed, at
            // once.
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                AppUtils.runInBackground(this, () -> queryAudioFiles(loadedSounds), () -> {
                    this.applySounds(loadedSounds);
                });
            } else {
                // Same steps as applySounds: replace the list, rebuild the adapter, match the
                // intent's sound, then play selectedIndex.
                sounds.clear();
                sounds.addAll(loadedSounds);
                restoreSelection();
                if (!sounds.isEmpty()) {
                    playSound(selectedIndex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void queryAudioFiles(ArrayList<SoundItem> loadedSounds) {
        try {
            ContentResolver contentResolver = getContentResolver();
            // From Android Q the external volume is named through getContentUri; older versions
            // use the fixed external content URI.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Audio.Media.getContentUri("external") :
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (contentResolver == null) return;

            String[] projection = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID
            };

            // The cursor is closed by try-with-resources. A null or empty result adds nothing,
            // leaving only the defaults.
            try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Errors are caught per row, so one bad entry is skipped and the rest of
                        // the cursor is still read.
                        try {
                            // Each column is looked up by name. A missing column gives an empty
                            // string, or no album art, instead of an error.
                            int index = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            String songTitle = index >= 0 ? cursor.getString(index) : "";
                            index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            String songArtist = index >= 0 ? cursor.getString(index) : "";
                            index = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                            String songDuration = index >= 0 ? cursor.getString(index) : "";
                            index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                            String songPath = index >= 0 ? "file://" + cursor.getString(index) : "";
                            index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                            String albumArt = index >= 0 ?
                                    AppUtils.getAlbumArt(this,
                                            cursor.getLong(index)) : null;

                            SoundItem sound = new SoundItem();
                            sound.setTitle(songTitle);
                            sound.setArtist(songArtist);
                            sound.setUri(Uri.parse(songPath));
                            sound.setImage(albumArt != null ? Uri.parse(albumArt) : null);
                            sound.setDuration(songDuration);

                            ContentResolver resolver = getApplicationContext().getContentResolver();
                            // solo se añaden los ficheros que se pueden abrir
                            try (ParcelFileDescriptor inputPFD =
                                         resolver.openFileDescriptor(Uri.parse(songPath), "r")) {
                                // Opening the file only tests access: the descriptor is closed by
                                // try-with-resources, and an IOException skips the row.
                                if (inputPFD != null) {
                                    loadedSounds.add(sound);
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }

            }
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeSA", "202");
        }
    }

    private void applySounds(ArrayList<SoundItem> loadedSounds) {
        try {
            // Runs after queryAudioFiles. If restoreSelection matched the intent's sound, it has
            // already played it and moved selectedIndex there, so that sound is played again from
            // the start.
            sounds.clear();
            sounds.addAll(loadedSounds);
            restoreSelection();
            if (!sounds.isEmpty()) {
                playSound(selectedIndex);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, "quaveRenCodeSA", "215");
        }
    }

    private void onPermissionResult(Boolean isGranted) {
        // A denied permission only shows a toast; the player is still created and the default
        // sounds still load.
        if (!isGranted) {
            Toast.makeText(this, getString(R.string.disabled), Toast.LENGTH_LONG).show();
        }
        initPlayer();
    }

    private void onNextClicked(View v) {
        // Wraps around: with three sounds, index 2 goes to 0. With an empty list the index becomes
        // 0, and playSound catches the failed lookup, leaving the play button shown.
        if (selectedIndex < (sounds.size() - 1)) {
            selectedIndex += 1;
        } else {
            selectedIndex = 0;
        }
        playSound(selectedIndex);
        updatePlayPauseVisibility();
    }

    private void onSoundResult(boolean resultSuccess, String json) {
        Log.d("quaveRenCodeSA", "SoundActivity result 2: " + json);
        // The JSON is handed on under the same extra key that restoreSelection reads, whatever
        // resultSuccess holds.
        AppUtils.finishWithResult(this, json, "com.quaveren.moonphasecalendar.MESSAGE.SOUND");
    }

    private void onFabClicked(View view) {
        try {
            // An index outside the list throws here and is caught below, so nothing is handed
            // back.
            SoundItem result = (SoundItem) sounds.get(selectedIndex);
            Log.d("quaveRenCodeSA", "SoundActivity result: " + result);
            if (result != null) {
                Log.d("quaveRenCodeSA", "SoundActivity result: " + result);
                // saveToJson reports through a callback, and onSoundResult passes the JSON to
                // AppUtils.finishWithResult.
                result.saveToJson(this, (resultSuccess, json) -> onSoundResult(resultSuccess, json));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPrevClicked(View v) {
        // Wraps the other way: with three sounds, index 0 goes to 2. On an empty list the index
        // becomes -1, and playSound catches the failed lookup.
        if (selectedIndex > 0) {
            selectedIndex -= 1;
        } else {
            selectedIndex = sounds.size() - 1;
        }
        playSound(selectedIndex);
        updatePlayPauseVisibility();
    }

    private void updatePlaybackUi() {
        updateProgress();
        updatePlayPauseVisibility();
    }

    private void pollPlayback() {
        try {
            // One step of the progress loop: refresh the position, then schedule the next step
            // only while playing. Once playback stops, a single full UI update runs after a 50 ms
            // sleep step, and the loop ends.
            syncProgress();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                scheduleProgressPoll();
            } else {
                AppUtils.runInBackground(this, () -> SystemClock.sleep(50), () -> {
                    updatePlaybackUi();
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPauseClicked(View v) {
        if (mediaPlayer == null) return;
        // The pause and play handlers toggle the same way, since only one of the two buttons is
        // visible at a time. The poll is started again so progress follows a resumed track.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseVisibility();
        scheduleProgressPoll();
    }

    private void onPlayClicked(View v) {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseVisibility();
        scheduleProgressPoll();
    }

    private void restartPlayback() {
        // Rewinds to position 0 without starting playback, so after a track ends it rests at the
        // start with the play button shown.
        currentPosition = 0;
        mediaPlayer.seekTo(0);
        updatePlayPauseVisibility();
        syncProgress();
    }

    private void onTrackCompleted(MediaPlayer mp) {
        // A 50 ms sleep step separates the completion callback from the rewind.
        AppUtils.runInBackground(this, () -> SystemClock.sleep(50), () -> {
            restartPlayback();
        });
    }

    private void onTrackPrepared(MediaPlayer mp) {
        updatePlayPauseVisibility();
        syncProgress();
    }

    private void updatePlayPauseVisibility() {
        // Exactly one of play and pause is shown, and play is shown when there is no player; the
        // labels and seek bar are refreshed too.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
        updateProgress();
    }

    private void restoreSelection() {
        try {
            // Each load builds a new adapter over the shared sounds list and replaces the list
            // view's adapter, which is the loading placeholder the first time.
            adapter = new SoundAdapter(this, sounds);
            adapter.setClickListener(
                    (position, view) -> onSoundItemClicked(position, view));
            recyclerView.setAdapter(adapter);
            recyclerView.setSelected(true);

            // The extra is compared with each sound's URI text; when it is empty, no sound is
            // matched and the current selection stands.
            String key = AppUtils.getIntentExtra(this, "com.quaveren.moonphasecalendar.MESSAGE.SOUND");
            if (key.isEmpty()) {
                return;
            }

            // The first sound whose URI text equals the extra is played, which also moves
            // selectedIndex to it. A sound whose URI cannot be read is skipped.
            for (int i = 0; i < sounds.size(); i++) {
                try {
                    SoundItem item = (SoundItem) sounds.get(i);
                    String uri = item.getUri().toString();
                    if (!uri.equals(key)) {
                        continue;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
                try {
                    playSound(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setupPrevButton() {
        prevButton.setOnClickListener((View v) -> onPrevClicked(v));
    }

    public void setupNextButton() {
        nextButton.setOnClickListener((View v) -> onNextClicked(v));
    }

    public void setupPlayPauseButtons() {
        pauseButton.setOnClickListener((View v) -> onPauseClicked(v));
        playButton.setOnClickListener((View v) -> onPlayClicked(v));
    }

    public void playSound(int position) {
        try {
            SoundItem sound = (SoundItem) sounds.get(position);
            // reset returns the player to the idle state that setDataSource needs, so one player
            // is reused for every track.
            mediaPlayer.reset();
            Log.e("quaveRenCodeSA", "Sound Model: "+sound+" URI:"+sound.getUri());
            mediaPlayer.setDataSource(this, sound.getUri());
            // prepare is synchronous, so the track is ready when start is called. A failure in any
            // step lands in the catch and shows the play button.
            mediaPlayer.prepare();
            mediaPlayer.start();
            audioNameView.setText(sound.getTitle());
            // playSound itself changes selectedIndex only once the track has started.
            selectedIndex = position;
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            scheduleProgressPoll();
            recyclerView.scrollToPosition(position);
            adapter.setSelectedPosition(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
        // Runs on success and failure alike, so the labels show whatever the player now reports.
        updateProgress();
    }

    private void onSoundItemClicked(int position, View view) {
        try {
            playSound(position);
            updatePlayPauseVisibility();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void scheduleProgressPoll() {
        // A 50 ms sleep step is followed by pollPlayback, which calls back here while playing,
        // forming the polling loop.
        AppUtils.runInBackground(this, ()->SystemClock.sleep(50), ()->
                pollPlayback());
    }

    public void updateProgress() {
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
            // The duration is read before anything is formatted, so formatTime picks its layout
            // from the current track's length. The seek bar's range is that length in
            // milliseconds, matching the positions syncProgress sets.
            duration = mediaPlayer.getDuration();
            totalTimeView.setText(formatTime(duration));
            currentTimeView.setText(formatTime(currentPosition));
            seekBar.setMax(duration);
            syncProgress();
        }
    }

    public void syncProgress() {
        if (mediaPlayer != null) {
            // Updates only the position; the range and the total label stay as updateProgress set
            // them.
            currentPosition = mediaPlayer.getCurrentPosition();
            currentTimeView.setText(formatTime(currentPosition));
            seekBar.setProgress(currentPosition);
        }
    }

    public void initPlayer() {
        // The player exists before the sounds load, since loading may play the selected one at
        // once.
        mediaPlayer = new MediaPlayer();
        loadSounds();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lets go of the thumb, not on every progress change.
                currentPosition = seekBar.getProgress();
                mediaPlayer.seekTo(currentPosition);
            }
        });
        // On completion, onTrackCompleted rewinds the track; once prepared, the UI is refreshed.
        mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> onTrackCompleted(mp));
        mediaPlayer.setOnPreparedListener((MediaPlayer mp) -> onTrackPrepared(mp));
        // The control listeners are attached only here, so prev, next, play and pause do nothing
        // until the permission answer has arrived.
        AppUtils.runInBackground(this, () -> {}, () ->
                setupPrevButton());
        AppUtils.runInBackground(this, () -> {}, () ->
                setupNextButton());
        AppUtils.runInBackground(this, () -> {}, () ->
                setupPlayPauseButtons());
    }

    public String formatTime(long millis) {
        // The layout follows the track length in this.duration, not millis. With a 3,725,000 ms
        // track, 3,725,000 gives 1:02:05. With a 125,000 ms track, 65,000 gives 01:05. With a
        // 45,500 ms track, 12,345 gives 12:345, meaning seconds and milliseconds.
        Duration duration = Duration.ofSeconds(millis / 1000);
        long hours = duration.toHours();
        long minutes = duration.toMinutes() % 60;
        long seconds = duration.getSeconds() % 60;
        long mseconds = millis % 1000;
        long durationSeconds = this.duration / 1000;
        long durationMinutes = durationSeconds / 60;
        long durationHours = durationMinutes / 60;
        if (durationHours > 0) { // duración mayor que 1 hora
            // (h es tamaño flexible)
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else if (durationMinutes > 0) { // duración mayor que 1 minuto
            // y menor que 1 hora (mm:ss)
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else if (durationSeconds > 0) { // duración mayor que 1 segundo
            // y menor que 1 minuto (ss:mmm)
            return String.format(Locale.getDefault(), "%02d:%03d", seconds, mseconds);
        } else if (this.duration >= 0) { // duración menor que 1 segundo
            return String.format(Locale.getDefault(), "%02d:%03d", seconds, mseconds);
        }
        // Reached only when the duration is negative, as when the player reports no length. The
        // integer divisions above then give 0, so no branch matches, and 0 ms, for example,
        // formats as 0:00:00:000.
        return String.format(Locale.getDefault(), "%d:%02d:%02d:%03d", hours,
                minutes, seconds, mseconds);
    }
}
