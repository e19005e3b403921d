/* Stand-in for ExoPlayer 2 (not served): default track selector (audio files only here). */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(AdaptiveVideoTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
