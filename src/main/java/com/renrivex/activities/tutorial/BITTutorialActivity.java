/*
 * Runs a three-slide walkthrough of the back-in-time feature on the AppIntro pager and records in
 * default shared preferences that it has been seen. Done, skip and back on the first slide all set
 * the same flag. The static wasShown lets other code check that flag without starting the
 * activity, and nothing here ever resets it.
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
 * The back-in-time activity feature tutorial.
 */
public class BITTutorialActivity extends AppIntro {
    /**
     * Preference key for the seen flag; it differs from the feed and start tutorial keys, so each
     * tutorial is tracked on its own.
     */
    private static final String KEY_TUTORIAL_WAS_SHOWN = "bit_tutorial_was_shown";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_save));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_ring));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_generation));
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
        // Back steps through the slides first, and only on the first slide does it leave; leaving
        // that way still counts as having seen the tutorial.
        if (!pager.isFirstSlide(fragments.size())) {
            pager.goToPreviousSlide();
        } else {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putBoolean(KEY_TUTORIAL_WAS_SHOWN, true)
                    .apply();

            // Calls the library implementation directly, because this class's own setGoBackLock
            // override ignores every call.
            super.setGoBackLock(false);
            super.onBackPressed();
        }
    }

    /**
     * Returns false until done, skip or back on the first slide has applied the flag.
     */
    public static boolean wasShown(@NonNull final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(KEY_TUTORIAL_WAS_SHOWN, false);
    }

    @Override
    public void setGoBackLock(final boolean lock) { }
}
