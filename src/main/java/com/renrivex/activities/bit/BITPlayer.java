/*
 * Plays a TrackList's audio files back to back through one ExoPlayer instance that follows the
 * lifecycle it registers with. The player and its factories are built on ON_CREATE and the player
 * is released on ON_DESTROY, so load, play and pause depend on create having run first. load joins
 * the files into one concatenated source and seeks into the first file by the list's offset. The
 * event listener maps ExoPlayer's playback states onto a two-value State that observers read
 * through stateLiveData, and play and pause check that last reported state before acting.
 */
package com.renrivex.activities.bit;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.renrivex.R;
import com.renrivex.activities.bit.models.TrackList;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class BITPlayer implements LifecycleObserver {

    public enum State {
        RESUMED,
        PAUSED
    }

    @NonNull
    private Context context;
    @NonNull
    private Lifecycle lifecycle;
    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory;
    /**
     * Position in milliseconds inside the first file (window 0) where playback starts; it is kept
     * so the end-of-playback rewind returns to the same spot.
     */
    private long offset;
    @NonNull
    private MutableLiveData<State> stateLiveData;
    /**
     * Only onPlayerStateChanged does work; the other callbacks are left empty.
     */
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
            switch (playbackState) {
                // Buffering toward playing counts as RESUMED so play() does not issue a second
                // start while data is loading; buffering without a play request stays PAUSED.
                case ExoPlayer.STATE_BUFFERING:
                    stateLiveData.setValue(playWhenReady ? State.RESUMED : State.PAUSED);
                    break;
                case ExoPlayer.STATE_ENDED:
                    // Rewind to the start of the track list once playback finishes
                    stateLiveData.setValue(State.PAUSED);
                    player.setPlayWhenReady(false);
                    // Rewinds to the stored offset in the first file, not to position zero, so the
                    // next play starts where load first positioned it.
                    player.seekTo(0, offset);
                    break;
                case ExoPlayer.STATE_IDLE:
                    // Idle, for example before prepare or after a playback error, is reported as
                    // paused.
                    stateLiveData.setValue(State.PAUSED);
                    break;
                case ExoPlayer.STATE_READY:
                    stateLiveData.setValue(playWhenReady ? State.RESUMED : State.PAUSED);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The first state is posted rather than set, so stateLiveData.getValue() stays null until the
     * main thread delivers it. addObserver brings this observer up to the lifecycle's current
     * state, so create runs here if the lifecycle is already past CREATED.
     */
    public BITPlayer(@NonNull Context context, @NonNull Lifecycle lifecycle) {
        this.context = context;
        this.lifecycle = lifecycle;
        stateLiveData = new MutableLiveData<>();
        stateLiveData.postValue(State.PAUSED);
        lifecycle.addObserver(this);
    }

    /**
     * Builds the player with an adaptive track selector and default load control, then the
     * data-source and extractor factories that load needs; load before this point would find them
     * null.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        player.addListener(eventListener);
        dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getString(R.string.app_name)));
        extractorsFactory = new DefaultExtractorsFactory();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // Observers are told PAUSED before the player is released.
        stateLiveData.postValue(State.PAUSED);
        player.release();
    }

    /**
     * Each file becomes an ExtractorMediaSource with no event handler or listener, and the sources
     * play in list order as one timeline. For example, three files with offset 90000 start 90
     * seconds into the first file and run on into the second and third.
     */
    public void load(@NonNull TrackList trackList) {
        int count = trackList.files.size();
        MediaSource[] mediaSources = new MediaSource[count];
        for (int i = 0; i < count; ++i) {
            mediaSources[i] = new ExtractorMediaSource(Uri.fromFile(trackList.files.get(i)),
                    dataSourceFactory, extractorsFactory, null, null);
        }
        player.prepare(new ConcatenatingMediaSource(mediaSources));
        offset = trackList.offset;
        player.seekTo(0, offset);
    }

    /**
     * Acts unless the last reported state is RESUMED, so repeated calls are no-ops while
     * playing; before the first state is posted the player counts as paused.
     */
    public void play() {
        // isAtLeast(CREATED) holds for CREATED, STARTED and RESUMED, so calls after destruction
        // are ignored.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) &&
                !State.RESUMED.equals(stateLiveData.getValue())) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Only acts when the last reported state is RESUMED, so pausing an already paused or not yet
     * reported player does nothing.
     */
    public void pause() {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED) &&
                State.RESUMED.equals(stateLiveData.getValue())) {
            player.setPlayWhenReady(false);
        }
    }

    @NonNull
    public LiveData<State> stateLiveData() {
        return stateLiveData;
    }

}
