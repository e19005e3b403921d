/*
 * Replays every tutorial slide in order: the four start slides, then the back-in-time slides, then
 * the feed slides, all as plain TutorialFragment pages. Unlike the other tutorials, it writes no
 * seen flag and runs no setup, so finishing or skipping only closes it, and it can be opened any
 * number of times.
 */
package com.renrivex.activities.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrivex.R;
import com.renrivex.fragments.tutorial.TutorialFragment;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * The application tutorial activity showing all tutorial slides.
 */
public class FullTutorialActivity extends AppIntro {
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These start layouts are shown through plain TutorialFragment here, not the dedicated
        // fragment classes the start tutorial uses. No onSlideChanged hook is added either.
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_start_screen_sd));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_start_screen_notification));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_start_screen_turn_on));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_start_screen_save));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_save));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_ring));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_bit_screen_generation));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_edit));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_delete));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_feed_screen_generation));
        setBarColor(getResources().getColor(R.color.header_orange));
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    /**
     * Back is not overridden here, so the library's default back handling applies.
     */
    @Override
    public void onDonePressed(@Nullable final Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        finish();
    }

    @Override
    public void onSkipPressed(@Nullable final Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        finish();
    }

}
