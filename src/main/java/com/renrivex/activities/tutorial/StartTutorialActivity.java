/*
 * Runs the required first-launch tutorial: four slides with no skip button, then a speech language
 * dialog whose OK button completes setup. Only after OK does it save the chosen language, set the
 * seen flag, schedule the speech conversion and cleaning-up jobs, and finish, so these steps all
 * happen together or not at all. Slide changes are passed on to slides that are
 * BaseTutorialFragment instances. Back on the first slide closes the whole task without marking
 * anything.
 */
package com.renrivex.activities.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrivex.R;
import com.renrivex.fragments.tutorial.BaseTutorialFragment;
import com.renrivex.fragments.tutorial.MemoryTutorialFragment;
import com.renrivex.fragments.tutorial.NotificationsTutorialFragment;
import com.renrivex.fragments.tutorial.TermsTutorialFragment;
import com.renrivex.fragments.tutorial.TutorialFragment;
import com.renrivex.jobs.CleaningUpJob;
import com.renrivex.jobs.FeedGenerationJob;
import com.renrivex.jobs.SpeechConversionJob;
import com.common.speechtotext.SpeechToTextConverter;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * The start tutorial activity; on completion asks for the speech language and schedules jobs.
 */
public class StartTutorialActivity extends AppIntro {
    private static final String KEY_TUTORIAL_WAS_SHOWN = "start_tutorial_was_shown";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(MemoryTutorialFragment.newInstance(R.layout.tutorial_start_screen_sd));
        addSlide(NotificationsTutorialFragment.newInstance(R.layout.tutorial_start_screen_notification));
        addSlide(TermsTutorialFragment.newInstance(R.layout.tutorial_start_screen_turn_on));
        addSlide(TutorialFragment.newInstance(R.layout.tutorial_start_screen_save));
        setBarColor(getResources().getColor(R.color.header_orange));
        // With no skip button, done and back are the only ways out of this tutorial.
        showSkipButton(false);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSlideChanged(
            @Nullable final Fragment oldFragment, @Nullable final Fragment newFragment
    ) {
        super.onSlideChanged(oldFragment, newFragment);

        // The instanceof check also filters out null, so only BaseTutorialFragment slides receive
        // onSlide, each time one becomes the visible slide.
        if (newFragment instanceof BaseTutorialFragment) {
            ((BaseTutorialFragment) newFragment).onSlide();
        }
    }

    @Override
    public void onDonePressed(@Nullable final Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Nothing is recorded yet; if the dialog is dismissed without OK, the flag stays false and
        // the jobs are not scheduled.
        showChooseLanguageDialog(() -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putBoolean(KEY_TUTORIAL_WAS_SHOWN, true)
                    .apply();

            SpeechConversionJob.schedule();
            CleaningUpJob.schedule();
            FeedGenerationJob.schedule();

            finish();
        });
    }

    @Override
    public void onBackPressed() {
        if (!pager.isFirstSlide(fragments.size())) {
            pager.goToPreviousSlide();
        } else {
            // Unlike the other tutorials, leaving from the first slide does not set the seen flag;
            // finishAffinity closes this activity and those below it in the same task.
            finishAffinity();
        }
    }

    @SuppressLint("InflateParams")
    private void showChooseLanguageDialog(@Nullable final Runnable callback) {
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With no stored name, US is preselected; otherwise the stored name is mapped back through
        // findByName.
        final String languageName = preferences.getString("speech_language", null);
        final SpeechToTextConverter.Language currentLanguage =
                languageName == null ?
                        SpeechToTextConverter.Language.US
                        : SpeechToTextConverter.Language.findByName(languageName);

        final LayoutInflater inflater = LayoutInflater.from(this);
        final RadioGroup groupView = (RadioGroup) inflater
                .inflate(R.layout.dialog_choose_language, null, false);

        // One radio button is inflated for each Language value, and it is checked only if it
        // equals the current language.
        for (int i = 0; i < SpeechToTextConverter.Language.values().length; i++) {
            final SpeechToTextConverter.Language currentCompared = SpeechToTextConverter
                    .Language.values()[i];

            final RadioButton view = (RadioButton) inflater
                    .inflate(R.layout.dialog_item_choose_language, null, false);

            view.setText(currentCompared.name);
            view.setChecked(currentLanguage.equals(currentCompared));
            // the button id is the index of the language in values()
            view.setId(i);

            groupView.addView(view);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_choose_language_title)
                .setView(groupView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The checked id is mapped back by index: with three values, checking the
                    // second button gives id 1 and so values()[1].
                    final SpeechToTextConverter.Language newLanguage = SpeechToTextConverter
                            .Language.values()[groupView.getCheckedRadioButtonId()];

                    // Stores the name field under the same key read above, so the next dialog
                    // preselects this choice.
                    preferences.edit()
                            .putString("speech_language", newLanguage.name)
                            .apply();

                    // The callback runs only from the OK button, after the language has been
                    // saved.
                    if (callback != null) callback.run();
                })
                .show();
    }

    public static boolean wasShown(@NonNull final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(KEY_TUTORIAL_WAS_SHOWN, false);
    }
}
