/* Stand-in for ExoPlayer 2 (not served): track selections type. */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
