/*
 * Intro slide that blocks moving forward until permission to write external storage is granted.
 * The AppIntro pager calls isPolicyRespected before it advances. When that returns false,
 * onUserIllegallyRequestedNextPage shows the system permission prompt, and the next attempt passes
 * once the user has granted it.
 */
package com.renrivex.fragments.tutorial;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.ISlidePolicy;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MemoryTutorialFragment
        extends BaseTutorialFragment
        implements ISlidePolicy {

    /**
     * Request code sent with the permission request, so a result callback can tell this request
     * apart from others.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 694;

    public static MemoryTutorialFragment newInstance(@LayoutRes final int layout) {
        MemoryTutorialFragment fragment = new MemoryTutorialFragment();
        fragment.setLayoutResId(layout);
        return fragment;
    }

    /**
     * Checks the live permission state on every call, so a grant made outside this slide also
     * counts; throws if the fragment has no context.
     */
    @Override
    public boolean isPolicyRespected() {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("context is null");
        }

        return ContextCompat.checkSelfPermission(
                context,
                WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }

        ActivityCompat.requestPermissions(
                activity,
                new String[]{WRITE_EXTERNAL_STORAGE},
                WRITE_EXTERNAL_STORAGE_REQUEST_CODE
        );
    }

}
