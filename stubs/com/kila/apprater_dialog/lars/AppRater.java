/* Stand-in for the AppRater star dialog (not served): counts launches and days in SharedPreferences and asks for a star rating once both thresholds are reached. */
package com.kila.apprater_dialog.lars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import java.util.concurrent.TimeUnit;

public class AppRater {

    private static final String PREFS = "app_rater";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_NEXT_PROMPT = "next_prompt";
    private static final String KEY_DONE = "done";

    public static class StarBuilder {

        private final Context context;
        private final String packageName;
        private String title;
        private String message;
        private int minimumStars = 1;
        private String email;
        private String neverText;
        private String notNowText;
        private String rateText;
        private int daysToWait;
        private int timesToLaunch;
        private int timesToLaunchInterval;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        public StarBuilder showDefault() {
            title = "Rate this app";
            message = "If you enjoy it, please rate it.";
            return this;
        }

        public StarBuilder minimumNumberOfStars(int stars) {
            minimumStars = stars;
            return this;
        }

        /** Where a rating below the minimum sends its feedback instead of the store. */
        public StarBuilder email(String email) {
            this.email = email;
            return this;
        }

        /** A null text leaves the button out. */
        public StarBuilder neverButton(String text) {
            neverText = text;
            return this;
        }

        public StarBuilder notNowButton(String text) {
            notNowText = text;
            return this;
        }

        public StarBuilder rateButton(String text) {
            rateText = text;
            return this;
        }

        public StarBuilder daysToWait(int days) {
            daysToWait = days;
            return this;
        }

        public StarBuilder timesToLaunch(int times) {
            timesToLaunch = times;
            return this;
        }

        /** Launches to wait again after "not now". */
        public StarBuilder timesToLaunchInterval(int times) {
            timesToLaunchInterval = times;
            return this;
        }

        public void appLaunched() {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(KEY_DONE, false)) return;
            long now = System.currentTimeMillis();
            long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
            int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
            prefs.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).putInt(KEY_LAUNCHES, launches).apply();
            if (launches >= prefs.getInt(KEY_NEXT_PROMPT, timesToLaunch)
                    && now - firstLaunch >= TimeUnit.DAYS.toMillis(daysToWait)) {
                show(prefs, launches);
            }
        }

        private void show(final SharedPreferences prefs, final int launches) {
            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(frame)
                    .setPositiveButton(rateText, (dialog, which) -> {
                        prefs.edit().putBoolean(KEY_DONE, true).apply();
                        if (ratingBar.getRating() >= minimumStars) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                        }
                    })
                    .setNegativeButton(notNowText, (dialog, which) -> prefs.edit()
                            .putInt(KEY_NEXT_PROMPT, launches + timesToLaunchInterval).apply())
                    .setNeutralButton(neverText, (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                    .show();
        }
    }
}
