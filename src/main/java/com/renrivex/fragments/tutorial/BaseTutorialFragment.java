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
 * Base for intro slides; each subclass must set layoutResId in its newInstance factory before the
 * view is created.
 */
public abstract class BaseTutorialFragment
        extends Fragment
        implements ISlidePolicy {

    protected Integer layoutResId;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Fails fast when a fragment was built with its constructor instead of newInstance.
        if (layoutResId == null) {
            throw new RuntimeException("layoutResId was not initialized");
        }

        // False keeps the view out of container, since the fragment manager attaches it itself.
        return inflater.inflate(
                layoutResId,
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
