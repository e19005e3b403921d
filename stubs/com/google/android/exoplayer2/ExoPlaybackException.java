/* Stand-in for ExoPlayer 2 (not served): playback error type. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
