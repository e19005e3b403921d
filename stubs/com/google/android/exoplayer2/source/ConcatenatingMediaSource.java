/* Stand-in for ExoPlayer 2 (not served): holds sources played back to back. */
package com.google.android.exoplayer2.source;

public final class ConcatenatingMediaSource implements MediaSource {

    public final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }
}
