/* Stand-in for ExoPlayer 2 (not served): track groups type. */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
