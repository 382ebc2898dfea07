/*
 * Plays one remote audio track with a single MediaPlayer and a play/pause button. preparePlayer
 * builds the player and prepares it asynchronously, and onPrepared, onCompletion and onError then
 * update the flags. showState turns those flags into the status and button texts. wantPlaying
 * records what the user asked for, so a tap before preparation finishes is remembered and applied
 * in onPrepared. After an error the player is released, and the next tap prepares a new one.
 */
package com.dalmevio.maller.screens.scannner_content_screeens;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmevio.maller.R;

import java.io.IOException;

/**
 * A scanned audio track: its title ({@code audio_title}) and a play/pause button; the track is
 * streamed from {@code audio_link} through MediaPlayer and starts as soon as it is ready. Leaving
 * the screen pauses it. After an error the button tries again. Started by AudioContent.
 */
public class AudioActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String EXTRA_AUDIO_LINK = "audio_link";
    public static final String EXTRA_AUDIO_TITLE = "audio_title";

    private static final String LOGTAG = AudioActivity.class.getSimpleName();

    private String link;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; start and pause are called on the player
     * only while it holds.
     */
    private boolean prepared;
    /**
     * The user's intent, not the player's state; it starts true so the track plays as soon as it
     * is ready.
     */
    private boolean wantPlaying;
    private boolean completed;
    private boolean failed;
    private TextView status;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        setTitle(R.string.scanner_audio_title);
        link = getIntent().getStringExtra(EXTRA_AUDIO_LINK);
        String title = getIntent().getStringExtra(EXTRA_AUDIO_TITLE);
        ((TextView) findViewById(R.id.audio_title)).setText(title != null ? title : "");
        status = (TextView) findViewById(R.id.audio_status);
        playButton = (Button) findViewById(R.id.audio_playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying();
            }
        });
        wantPlaying = true;
        preparePlayer();
    }

    private void preparePlayer() {
        // Releasing first also clears prepared, so a retry never reuses an old player.
        releasePlayer();
        failed = false;
        completed = false;
        // A missing link shows the error state without creating a player; each tap then retries
        // and fails the same way.
        if (link == null || link.isEmpty()) {
            failed = true;
            showState();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(link);
            // Returns at once; onPrepared or onError follows later on the player's callbacks.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(LOGTAG, "Cannot play " + link + ": " + e.getMessage());
            releasePlayer();
            failed = true;
        }
        showState();
    }

    private void togglePlaying() {
        // After a failure the player is null, so a tap starts a fresh preparation with playing
        // wanted.
        if (failed || player == null) {
            wantPlaying = true;
            preparePlayer();
            return;
        }
        // While prepared, the toggle follows whether the player really plays (after completion
        // isPlaying is false, so a tap plays again); before that it flips the remembered intent,
        // which onPrepared applies.
        wantPlaying = !(prepared ? player.isPlaying() : wantPlaying);
        if (prepared) {
            if (wantPlaying) {
                completed = false;
                player.start();
            } else {
                player.pause();
            }
        }
        showState();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (wantPlaying) {
            mp.start();
        }
        showState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        wantPlaying = false;
        completed = true;
        showState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOGTAG, "Playback error " + what + "/" + extra + " for " + link);
        releasePlayer();
        failed = true;
        wantPlaying = false;
        showState();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void showState() {
        int text;
        // Order matters: failure wins over everything, then loading, and a finished track shows as
        // finished only while playing is not wanted.
        if (failed) {
            text = R.string.scanner_audio_error;
        } else if (!prepared) {
            text = R.string.scanner_audio_loading;
        } else if (wantPlaying) {
            text = R.string.scanner_audio_playing;
        } else if (completed) {
            text = R.string.scanner_audio_finished;
        } else {
            text = R.string.scanner_audio_paused;
        }
        status.setText(text);
        // The button offers Pause only while playing is wanted and nothing has failed.
        playButton.setText(wantPlaying && !failed ? R.string.scanner_audio_pause : R.string.scanner_audio_play);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // wantPlaying goes false, so coming back to the screen does not resume on its own, and a
        // pause before preparation ends keeps onPrepared from starting the track.
        if (player != null && wantPlaying) {
            wantPlaying = false;
            if (prepared) {
                player.pause();
            }
            showState();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player when the activity goes; releasePlayer does nothing if it is already
        // null.
        releasePlayer();
        super.onDestroy();
    }
}
