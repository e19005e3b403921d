/* Stand-in for ExoPlayer 2 (not served): extractors factory type. */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
