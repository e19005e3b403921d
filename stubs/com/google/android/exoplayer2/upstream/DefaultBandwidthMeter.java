/* Stand-in for ExoPlayer 2 (not served): bandwidth meter type (local files only here). */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
