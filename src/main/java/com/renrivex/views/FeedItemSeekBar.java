/*
 * Draws seek progress with two plain views while an invisible SeekBar on top takes the touches.
 * The thumb and track are made fully transparent. Every progress change resizes the two views by
 * weight before it is forwarded to the listener set on this view.
 */
package com.renrivex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.renrivex.R;

/**
 * Кастомный SeekBar для FeedItem
 */

public class FeedItemSeekBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener
{
    private View progress;
    private View background;

    private SeekBar bar;

    private SeekBar.OnSeekBarChangeListener listener;

    public FeedItemSeekBar(Context context)
    {
        super(context);
        init();
    }

    public FeedItemSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FeedItemSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init()
    {
        inflate(getContext(), R.layout.feed_item_seek_bar, this);

        bar = (SeekBar) findViewById(R.id.seek_bar_bar);
        progress = findViewById(R.id.seek_bar_progress);
        background = findViewById(R.id.seek_bar_background);

        bar.setPadding(0, 0, 0, 0);
        // mutate keeps the alpha change from reaching other views that share these drawables.
        bar.getThumb().mutate().setAlpha(0);
        bar.getProgressDrawable().mutate().setAlpha(0);

        // This matches the 1000 used in the weights, so the two weights always sum to 1000.
        bar.setMax(1000);

        bar.setOnSeekBarChangeListener(this);
        // Sets the initial weights for progress 0; no listener is set yet, so none is notified.
        onProgressChanged(bar, 0, false);
    }

    public void setProgress(int progress)
    {
        bar.setProgress(progress);
    }

    /**
     * The bar keeps this view as its own listener, and this view forwards each event to the
     * listener stored here.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // For progress 250, the progress view gets weight 750 and the background gets 250.
        this.progress.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1000 - progress));
        background.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress));

        if (listener != null)
            listener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (listener != null)
            listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (listener != null)
            listener.onStopTrackingTouch(seekBar);
    }
}
