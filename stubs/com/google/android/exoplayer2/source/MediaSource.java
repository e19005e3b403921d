/* Stand-in for ExoPlayer 2 (not served): a source of media to play. */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
