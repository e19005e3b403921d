/*
 * Wraps a row of buttons, inflated from a layout, in a frame. It gives each button a Roboto Medium
 * typeface loaded from the assets and routes the buttons' clicks through itself. A click first
 * repaints every button with the plain blue background and gives the clicked one the selected
 * drawable. The clicked button is then passed to the listener stored through setOnClickListener.
 */
package com.renrivex.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renrivex.R;

public class CustomTabLayout extends FrameLayout implements View.OnClickListener
{
    private LinearLayout root;
    private View.OnClickListener listener;

    public CustomTabLayout(Context context)
    {
        super(context);
        init();
    }

    public CustomTabLayout(Context context,
                           @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CustomTabLayout(Context context,
                           @Nullable AttributeSet attrs,
                           int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The row is inflated without a parent, so it is attached explicitly by addView at the
        // end. Its children are cast to Button, so the layout must hold only buttons.
        root = (LinearLayout) inflate(getContext(), R.layout.custom_tab_layout, null);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        for (int i = 0; i < root.getChildCount(); i++)
        {
            Button btn = (Button) root.getChildAt(i);
            btn.setTypeface(font);
            btn.setOnClickListener(this);
        }

        addView(root);
    }

    private void highlightTab(View v)
    {
        for (int i = 0; i < root.getChildCount(); i++)
            root.getChildAt(i).setBackground(new ColorDrawable(getResources().getColor(R.color.blue)));

        v.setBackground(getResources().getDrawable(R.drawable.selected_2px));
    }

    /**
     * Stores the listener instead of registering it on the frame, so it fires for taps on the
     * buttons and receives the tapped button.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l)
    {
        listener = l;
    }

    @Override
    public void onClick(View v)
    {
        highlightTab(v);

        if (listener != null)
            listener.onClick(v);
    }
}
