/*
 * Wraps one ExoPlayer that plays a record's local file. init builds the player and its factories,
 * setSource prepares a record paused, and resume, pause, seekTo and stop drive playback. While
 * resumed, a Runnable on a main-looper Handler reports the position and posts itself again after
 * each interval. resume, pause, stop and the end of playback each remove that Runnable first, so
 * no two chains run at once. setSource, seekTo, resume, pause, stop and release all use the player
 * that init creates, so init must run first.
 */
package com.renrivex.players;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renrivex.R;
import com.renrivex.models.records.FeedRecord;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * Plays one feed record at a time and reports the position to the listener of the last resume
 * every UPDATE_INTERVAL_MS while playing. At the end it rewinds, reports position 0 and the end.
 */
public class FeedRecordPlayer {

    /**
     * At 100 ms a listener gets about ten position calls a second while playing.
     */
    private static final long UPDATE_INTERVAL_MS = 100;

    public interface PositionUpdateListener {

        void onPositionUpdate(long currentPositionMillis);

        void onEndReached();
    }

    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FeedRecord currentSource;
    private PositionUpdateListener listener;

    /**
     * Reads listener, which resume sets before it first posts this Runnable. The Runnable keeps
     * running until removeCallbacks cancels it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            listener.onPositionUpdate(player.getCurrentPosition());
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    private final ExoPlayer.EventListener eventListener = new ExoPlayer.EventListener() {

        public void onLoadingChanged(boolean isLoading) {
        }

        public void onPositionDiscontinuity() {
        }

        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only an end reached with playback requested is handled. Every other state change,
            // and an end reached while paused, returns without a report.
            if (playbackState != ExoPlayer.STATE_ENDED || !playWhenReady) return;
            handler.removeCallbacks(positionUpdater);
            // Playback is switched off before the rewind so the player stays paused at 0 instead
            // of playing the record again.
            player.setPlayWhenReady(false);
            player.seekTo(0, 0);
            // The updater is already cancelled, so the rewound position is reported once here,
            // before the end callback.
            listener.onPositionUpdate(0);
            listener.onEndReached();
        }
    };

    public void init(Context context) {
        // Adaptive track selection is fed by a bandwidth meter, and the data source factory sends
        // a user agent built from the app name. Both factories are kept for every later setSource.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(new AdaptiveVideoTrackSelection.Factory(bandwidthMeter));
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl());
        player.addListener(eventListener);
        dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getString(R.string.app_name)));
        extractorsFactory = new DefaultExtractorsFactory();
    }

    /**
     * Loads the record paused at its start.
     */
    public void setSource(FeedRecord record) {
        // Cancels the reports and clears play-when-ready, so the new record is prepared without
        // starting.
        pause();
        currentSource = record;
        player.prepare(new ExtractorMediaSource(Uri.fromFile(new File(record.getFilepath())),
                dataSourceFactory, extractorsFactory, null, null));
    }

    public FeedRecord getCurrentSource() {
        return currentSource;
    }

    public void seekTo(long positionMillis) {
        player.seekTo(0, positionMillis);
    }

    public void resume(PositionUpdateListener listener) {
        this.listener = listener;
        // Removing before posting keeps a repeated resume from starting a second chain that would
        // double the report rate. The first report is posted at once, not after a delay.
        handler.removeCallbacks(positionUpdater);
        player.setPlayWhenReady(true);
        handler.post(positionUpdater);
    }

    public void pause() {
        handler.removeCallbacks(positionUpdater);
        player.setPlayWhenReady(false);
    }

    /**
     * The source is dropped, so the next play loads it again.
     */
    public void stop() {
        handler.removeCallbacks(positionUpdater);
        player.stop();
        currentSource = null;
    }

    public void release() {
        player.release();
    }
}
