/*
 * Intro slide that blocks moving forward until the terms have been accepted. Acceptance is a
 * boolean in the default shared preferences, and only the dialog's Accept button writes it.
 * onSlide shows the dialog as soon as the slide appears, and any later attempt to advance without
 * acceptance shows it again.
 */
package com.renrivex.fragments.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;

import com.renrivex.R;

public class TermsTutorialFragment
        extends BaseTutorialFragment {

    private static final String POLICY_WAS_ACCEPTED = "policy_was_accepted";

    public static TermsTutorialFragment newInstance(@LayoutRes final int layout) {
        TermsTutorialFragment fragment = new TermsTutorialFragment();
        fragment.setLayoutResId(layout);
        return fragment;
    }

    @Override
    public boolean isPolicyRespected() {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("context is null");
        }

        // Reads the same default preferences that the Accept handler writes, so acceptance
        // survives restarts and the slide is passed at once next time.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                                .getBoolean(POLICY_WAS_ACCEPTED, false);
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("context is null");
        }

        // Accepting only stores the flag and does not turn the page; closing the dialog any other
        // way leaves the flag false.
        new AlertDialog.Builder(context)
                .setTitle("Terms of use")
                .setMessage(getString(R.string.policy))
                .setPositiveButton(
                        "Accept",
                        (dialogInterface, i) -> PreferenceManager
                                .getDefaultSharedPreferences(context.getApplicationContext())
                                .edit()
                                .putBoolean(POLICY_WAS_ACCEPTED, true)
                                .apply()
                )
                .create()
                .show();
    }

    @Override
    public void onSlide() {
        super.onSlide();

        if (!isPolicyRespected()) {
            onUserIllegallyRequestedNextPage();
        }
    }
}
