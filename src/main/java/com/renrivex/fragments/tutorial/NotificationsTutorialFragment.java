/*
 * Intro slide that blocks moving forward until this app is enabled as a notification listener. The
 * check reads the system secure setting that lists the enabled listeners. If the app is not
 * listed, trying to advance opens the system listener settings screen so the user can enable it
 * there.
 */
package com.renrivex.fragments.tutorial;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.LayoutRes;

import com.github.paolorotolo.appintro.ISlidePolicy;

public class NotificationsTutorialFragment
        extends BaseTutorialFragment
        implements ISlidePolicy {

    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS
            = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public static NotificationsTutorialFragment newInstance(@LayoutRes final int layout) {
        NotificationsTutorialFragment fragment = new NotificationsTutorialFragment();
        fragment.setLayoutResId(layout);
        return fragment;
    }

    @Override
    public boolean isPolicyRespected() {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("context is null");
        }

        // This is null when no listener has been enabled, which counts as not granted; otherwise
        // the string is searched for the app's package name as a substring.
        String enabledListeners = Settings.Secure.getString(
                context.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS
        );
        return enabledListeners != null
               && enabledListeners.contains(context.getApplicationContext().getPackageName());
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

}
