/*
 * Presents the feed record feature as three slides (edit, delete, generation) and stores a
 * per-tutorial seen flag in default shared preferences. Every way out of the tutorial writes that
 * flag before closing: done, skip, or back pressed on the first slide. The static wasShown reads
 * the flag, so callers can decide whether to launch this activity.
 */
package com.renrivex.activities.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrivex.R;
import com.renrivex.fragments.tutorial.TutorialFragment;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * The feed record feature tutorial.
 */
public class FeedTutorialActivity extends AppIntro {
    /**
     * This key belongs to this tutorial alone; sharing another tutorial's key would make showing
     * one mark both as seen.
     */
    private static final String KEY_TUTORIAL_WAS_SHOWN = "feed_tutorial_was_shown";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_edit));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_delete));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_generation));
        setBarColor(getResources().getColor(R.color.header_orange));
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onDonePressed(@Nullable final Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean(KEY_TUTORIAL_WAS_SHOWN, true)
                .apply();

        finish();
    }

    @Override
    public void onSkipPressed(@Nullable final Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean(KEY_TUTORIAL_WAS_SHOWN, true)
                .apply();

        finish();
    }

    @Override
    public void onBackPressed() {
        // While a later slide is visible, back moves one slide left instead of closing;
        // isFirstSlide is given the current slide count.
        if (!pager.isFirstSlide(fragments.size())) {
            pager.goToPreviousSlide();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putBoolean(KEY_TUTORIAL_WAS_SHOWN, true)
                    .apply();

            // The empty override below would swallow this call, so super is used to unlock back
            // navigation before the default back handling runs.
            super.setGoBackLock(false);
            super.onBackPressed();
        }
    }

    public static boolean wasShown(@NonNull final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(KEY_TUTORIAL_WAS_SHOWN, false);
    }

    /**
     * Ignores every lock request that goes through this class, so only the explicit super call
     * above changes the lock.
     */
    @Override
    public void setGoBackLock(final boolean lock) { }
}
