package com.renrivex.fragments.tutorial;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.ISlidePolicy;

/**
 * Base for intro slides; each subclass must call setLayoutResId in its newInstance factory.
 */
public abstract class BaseTutorialFragment
        extends Fragment
        implements ISlidePolicy {

    private static final String LAYOUT_RES_ID = "layoutResId";

    /**
     * Keeps the layout id in the arguments, so a fragment recreated by the system keeps it.
     */
    protected void setLayoutResId(final int layoutResId) {
        final Bundle arguments = new Bundle();
        arguments.putInt(LAYOUT_RES_ID, layoutResId);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Fails fast when a fragment was built with its constructor instead of newInstance.
        final Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey(LAYOUT_RES_ID)) {
            throw new RuntimeException("layoutResId was not initialized");
        }

        // False keeps the view out of container, since the fragment manager attaches it itself.
        return inflater.inflate(
                arguments.getInt(LAYOUT_RES_ID),
                container,
                false
        );
    }

    /**
     * No-op by default; subclasses override it to act when their slide is shown.
     */
    public void onSlide() {

    }
}
