/* Stand-in for ExoPlayer 2 (not served): plays a list of files on the system clock. */
package com.google.android.exoplayer2;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike ExoPlayer, this stub decodes and plays nothing: it moves a position along the system
 * clock across windows whose lengths come from each file's metadata, and it never calls
 * onPlayerError.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Long> durations = new ArrayList<>();
    private final Runnable windowEnd = this::onWindowEnd;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int window;
    /** Position in the window at clock time since. */
    private long position;
    private long since;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        durations.clear();
        addFiles(mediaSource);
        window = 0;
        position = 0;
        since = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);
        setState(durations.isEmpty() ? STATE_ENDED : STATE_READY);
    }

    public void seekTo(int windowIndex, long positionMs) {
        if (state == STATE_IDLE || windowIndex >= durations.size()) {
            return;
        }
        handler.removeCallbacks(windowEnd);
        window = windowIndex;
        position = positionMs;
        since = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);
        setState(STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        takePosition();
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        durations.clear();
        state = STATE_IDLE;
    }

    private void addFiles(MediaSource source) {
        if (source instanceof ConcatenatingMediaSource) {
            for (MediaSource child : ((ConcatenatingMediaSource) source).sources) {
                addFiles(child);
            }
        } else if (source instanceof ExtractorMediaSource) {
            durations.add(readDuration(((ExtractorMediaSource) source).uri));
        }
    }

    private static long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new File(uri.getPath()).getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file whose duration cannot be read counts as 0 ms and ends at once, where
            // ExoPlayer would report the failure through onPlayerError.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public long getCurrentPosition() {
        takePosition();
        return position;
    }

    private boolean playing() {
        return playWhenReady && state == STATE_READY;
    }

    /** Fixes the moving position at the current clock time. */
    private void takePosition() {
        long now = SystemClock.elapsedRealtime();
        if (playing()) {
            position += now - since;
        }
        since = now;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        takePosition();
        state = newState;
        notifyState();
    }

    private void notifyState() {
        handler.removeCallbacks(windowEnd);
        if (playing()) {
            handler.postDelayed(windowEnd, Math.max(0, durations.get(window) - position));
        }
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }

    private void onWindowEnd() {
        takePosition();
        if (window + 1 < durations.size()) {
            window++;
            position = 0;
            handler.postDelayed(windowEnd, durations.get(window));
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
        } else {
            position = durations.get(window);
            setState(STATE_ENDED);
        }
    }
}
