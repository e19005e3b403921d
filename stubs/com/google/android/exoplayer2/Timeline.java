/* Stand-in for ExoPlayer 2 (not served): timeline type. */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
