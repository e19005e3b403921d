/* Stand-in for ExoPlayer 2 (not served): default load control (no buffering policy here). */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
