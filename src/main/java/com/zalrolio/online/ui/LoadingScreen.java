/*
 * Builds a full-screen loading overlay from the loadingscreen layout and drives a two-step status
 * text. It shows "resources" for at least 3 s, then "connecting". startLoadingSequence, reached
 * through show, enters state 0 and schedules the move. onGameReady moves at once if 3 s have
 * passed, or schedules the remainder; advanceToConnecting is guarded, so only the first caller
 * changes state. The music player UI is hidden at construction and the playlist kept empty, so
 * playMusic returns early. Text updates go through runOnUiThread, and timers post to a main-looper
 * Handler that releaseMusic clears.
 */
package com.zalrolio.online.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrolio.online.R;

import java.io.File;
import java.io.IOException;

public class LoadingScreen {

    private Activity activity;
    private View mainLayout;
    private VideoView connectingVideo; // not shown; playback is stopped
    private ImageView galaxyLoadingLogo;
    private TextView loadingStatusText;

    private ImageButton btnPlayPause, btnPrev, btnNext;
    private SeekBar musicSeekbar;
    private TextView musicTitle;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private boolean isPlaying = false;
    private boolean isPrepared = false;

    /**
     * Empty from construction and reset to empty by disableLoadingMusicUi and setPlaylist; every
     * playback path checks its length first.
     */
    private String[] playlist = new String[0];
    private int currentTrackIndex = 0;
    /**
     * -1 means the system music volume was never changed; setupMusicControls stores the old level,
     * and hide and releaseMusic restore it.
     */
    private int savedVolume = -1;

    /**
     * Bound to the main looper so delayed transitions run on the UI thread, and
     * removeCallbacksAndMessages(null) can cancel them all at once.
     */
    private Handler handler;

    private static final long MIN_RESOURCES_TIME = 3000;

    public static final String STATUS_RESOURCES  = "Cargando recursos…";
    public static final String STATUS_CONNECTING = "Conectando con el servidor…";

    /**
     * 0 while showing resources, 1 once connecting; nothing sets it back to 0 after the one-time
     * start.
     */
    private int loadingState = 0;
    /**
     * Never reset, so the sequence runs once per instance and later show() calls leave the status
     * text alone.
     */
    private boolean loadingStarted = false;
    private long stateStartTime = 0;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent; the layout params come from addContentView below.
        mainLayout = inflater.inflate(R.layout.loadingscreen, null);

        activity.addContentView(mainLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        loadingStatusText = mainLayout.findViewById(R.id.loadingStatusText);
        musicTitle        = mainLayout.findViewById(R.id.musicTitle);
        btnPlayPause      = mainLayout.findViewById(R.id.btnPlayPause);
        btnPrev           = mainLayout.findViewById(R.id.btnPrev);
        btnNext           = mainLayout.findViewById(R.id.btnNext);
        musicSeekbar      = mainLayout.findViewById(R.id.musicSeekbar);
        connectingVideo   = mainLayout.findViewById(R.id.connectingVideo);
        galaxyLoadingLogo = mainLayout.findViewById(R.id.galaxyLoadingLogo);

        setupConnectingVideo();
        // Runs while mediaPlayer is still null, so its stopMusic call changes nothing.
        disableLoadingMusicUi();
    }

    /** Hides the loading music player and clears the playlist. */
    private void disableLoadingMusicUi() {
        View musicLayout = mainLayout.findViewById(R.id.musicPlayerLayout);
        if (musicLayout != null) musicLayout.setVisibility(View.GONE);
        playlist = new String[0];
        stopMusic();
    }

    /** Shows the loading background, hides the video and starts the logo pulse. */
    private void setupConnectingVideo() {
        View loadingBackground = mainLayout.findViewById(R.id.loadingBackground);
        if (loadingBackground != null) {
            loadingBackground.setVisibility(View.VISIBLE);
        }
        if (connectingVideo != null) {
            // Playback is stopped before the view is hidden so no video runs behind the logo.
            connectingVideo.stopPlayback();
            connectingVideo.setVisibility(View.GONE);
        }
        if (galaxyLoadingLogo != null) {
            android.view.animation.Animation pulse =
                    android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.galaxy_loading_logo_pulse);
            galaxyLoadingLogo.startAnimation(pulse);
        }
    }

    // ================            REPRODUCCIÓN DE MÚSICA           ================
    private void setupMusicControls() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        if (musicSeekbar != null && audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            musicSeekbar.setMax(maxVolume);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Sets 70% of the maximum, at least 1, e.g. max 15 gives 10 (10.5 truncated) and max 1
            // gives 0, raised to 1.
            int targetVolume = (int) (maxVolume * 0.7);
            if (targetVolume < 1) targetVolume = 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
            musicSeekbar.setProgress(targetVolume);
        } else if (musicSeekbar != null) {
            // Without an AudioManager the bar gets a placeholder 0 to 15 scale that controls
            // nothing.
            musicSeekbar.setMax(15);
            musicSeekbar.setProgress(10);
        }

        btnPlayPause.setOnClickListener(v -> {
            if (isPlaying) pauseMusic();
            else playMusic();
        });

        btnPrev.setOnClickListener(v -> {
            if (playlist.length > 0) {
                // Adding the length keeps the remainder non-negative, e.g. index 0 of 3 goes to (0
                // - 1 + 3) % 3 = 2.
                currentTrackIndex = (currentTrackIndex - 1 + playlist.length) % playlist.length;
                playMusic();
            }
        });

        btnNext.setOnClickListener(v -> {
            if (playlist.length > 0) {
                // Wraps forward, e.g. index 2 of 3 goes to 0.
                currentTrackIndex = (currentTrackIndex + 1) % playlist.length;
                playMusic();
            }
        });

        musicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume; the setProgress call during setup reports
                // fromUser false, so it sets nothing twice.
                if (fromUser && audioManager != null)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    // ================            SECUENCIA DE CARGA           ================
    /**
     * Starts the loading sequence once: starts the 3-second minimum timer and
     * sets the initial "loading resources" status text.
     */
    public void startLoadingSequence() {
        if (loadingStarted) return;
        loadingStarted = true;
        loadingState = 0;
        stateStartTime = System.currentTimeMillis();
        updateStatusUI(STATUS_RESOURCES);

        // Minimum 3 seconds showing "cargando recursos"
        handler.postDelayed(() -> {
            // If onGameReady already advanced, this timer does nothing.
            if (loadingState == 0) {
                advanceToConnecting();
            }
        }, MIN_RESOURCES_TIME);
    }

    /**
     * Called when the game is ready. Transitions to "connecting" right away if
     * the 3-second minimum has elapsed, otherwise once it elapses.
     */
    public void onGameReady() {
        if (loadingState != 0) return;
        long elapsed = System.currentTimeMillis() - stateStartTime;
        // Example: 1200 ms elapsed schedules the move after 1800 ms. If the sequence never
        // started, stateStartTime is 0, so the move is immediate.
        if (elapsed >= MIN_RESOURCES_TIME) {
            advanceToConnecting();
        } else {
            handler.postDelayed(() -> {
                if (loadingState == 0) advanceToConnecting();
            }, MIN_RESOURCES_TIME - elapsed);
        }
    }

    private void advanceToConnecting() {
        // Both timers and onGameReady can reach here; the guard makes the status switch happen
        // once.
        if (loadingState != 0) return;
        loadingState = 1;
        updateStatusUI(STATUS_CONNECTING);
    }

    private void updateStatusUI(String text) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (loadingStatusText != null) loadingStatusText.setText(text);
        });
    }

    // =========================================================================
    //                         PLAYBACK DE MÚSICA
    // =========================================================================

    public void playMusic() {
        if (playlist.length == 0) return;

        try {
            // Each play builds a fresh player, so any previous one is released first.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                isPrepared = false;
            }

            String audioSource = playlist[currentTrackIndex];

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);

            if (audioSource.startsWith("file://")) {
                mediaPlayer.setDataSource(activity, android.net.Uri.parse(audioSource));
            } else if (audioSource.startsWith("android.resource://")) {
                mediaPlayer.setDataSource(activity, android.net.Uri.parse(audioSource));
            } else {
                File audioFile = new File(audioSource);
                if (audioFile.exists()) {
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                } else {
                    try {
                        android.content.res.AssetFileDescriptor afd =
                            activity.getAssets().openFd(audioSource);
                        mediaPlayer.setDataSource(afd.getFileDescriptor(),
                                                 afd.getStartOffset(),
                                                 afd.getLength());
                        afd.close();
                    } catch (IOException e) {
                        mediaPlayer.setDataSource(audioSource);
                    }
                }
            }

            mediaPlayer.setOnPreparedListener(mp -> {
                isPrepared = true;
                mp.start();
                isPlaying = true;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            });

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                isPlaying = false;
                isPrepared = false;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                return true;
            });

            // isPlaying stays false until preparation ends, so pressing the button meanwhile calls
            // playMusic again and starts over.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            // A failure during setup only clears the flags; the partly set-up player stays in
            // mediaPlayer until the next play or release.
            isPlaying = false;
            isPrepared = false;
        }
    }

    public void pauseMusic() {
        // Pausing before preparation finishes does nothing, since isPlaying is still false.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            // The player is stopped but kept; the next playMusic or releaseMusic releases it.
            if (isPlaying) {
                mediaPlayer.stop();
            }
            isPlaying = false;
            isPrepared = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    public void releaseMusic() {
        if (mediaPlayer != null) {
            try {
                if (isPlaying) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
            isPlaying = false;
            isPrepared = false;
        }

        // Puts back the volume that setupMusicControls replaced.
        if (audioManager != null && savedVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        /* Cancel any pending loading-state transitions */
        if (handler != null) {
            // Cancels the pending 3-second transitions, so the status text stops changing after
            // release.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sets the loading status text on the UI thread.
     */
    public void updateStatus(String status) {
        // Public override of the status text; a pending transition can still replace it with the
        // connecting text.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (loadingStatusText != null) {
                loadingStatusText.setText(status);
            }
        });
    }

    public void setMusicTitle(String title) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (musicTitle != null) {
                musicTitle.setText(title);
            }
        });
    }

    public void setPlaylist(String[] playlist, String defaultTitle) {
        // Empties the playlist, rewinds the index and stops playback, keeping the music player
        // disabled.
        this.playlist = new String[0];
        this.currentTrackIndex = 0;
        stopMusic();
    }

    public void hide() {
        if (mainLayout != null) {
            // INVISIBLE keeps the view attached so show() can bring it back.
            mainLayout.setVisibility(View.INVISIBLE);
        }
        if (connectingVideo != null) {
            connectingVideo.stopPlayback();
        }
        if (galaxyLoadingLogo != null) {
            galaxyLoadingLogo.clearAnimation();
        }
        // Restore the previous system music volume (if we modified it)
        if (audioManager != null && savedVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /**
     * Acts only when the layout exists. It restarts the pulse that hide cleared;
     * startLoadingSequence does nothing after its first run.
     */
    public void show() {
        if (mainLayout != null) {
            mainLayout.setVisibility(View.VISIBLE);
            if (connectingVideo != null) {
                connectingVideo.stopPlayback();
            }
            if (galaxyLoadingLogo != null) {
                android.view.animation.Animation pulse =
                        android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.galaxy_loading_logo_pulse);
                galaxyLoadingLogo.startAnimation(pulse);
            }
            // Start the loading sequence: show "cargando recursos…" and
            // begin the 3-second minimum timer.
            startLoadingSequence();
        }
    }

    /**
     * The inflated overlay root, already added to the activity.
     */
    public View getView() {
        return mainLayout;
    }
}
