/* Stand-in for ExoPlayer 2 (not served): a play/pause control bound to the player. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Unlike ExoPlayer's control view, this stub shows only a play/pause button, with no seek bar,
 * position text or skip buttons.
 */
public class PlaybackControlView extends FrameLayout {

    private final ImageButton playPauseButton;
    private final Runnable hide = () -> setVisibility(GONE);
    private SimpleExoPlayer player;
    private boolean playWhenReady;
    private int playbackState;
    private int showTimeoutMs = 5000;

    private final ExoPlayer.EventListener listener = new ExoPlayer.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlaybackControlView.this.playbackState = playbackState;
            showPlayWhenReady(playWhenReady);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity() {
        }
    };

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playPauseButton = new ImageButton(context);
        playPauseButton.setOnClickListener(v -> {
            if (player != null && playbackState == ExoPlayer.STATE_ENDED) {
                player.seekTo(0, 0);
                player.setPlayWhenReady(true);
            } else if (player != null) {
                player.setPlayWhenReady(!playWhenReady);
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showPlayWhenReady(false);
    }

    /**
     * Unlike ExoPlayer's view, this stub accepts no null player and does not remove its listener
     * from a previous player.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        playbackState = ExoPlayer.STATE_IDLE;
        showPlayWhenReady(false);
        player.addListener(listener);
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hide);
        if (showTimeoutMs > 0) {
            postDelayed(hide, showTimeoutMs);
        }
    }

    private void showPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        playPauseButton.setImageResource(playWhenReady ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
