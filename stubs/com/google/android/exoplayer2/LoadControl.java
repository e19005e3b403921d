/* Stand-in for ExoPlayer 2 (not served): load control type. */
package com.google.android.exoplayer2;

public interface LoadControl {
}
