/*
 * Plain intro slide with no gate: its policy always holds, so the user can always move past it,
 * and the illegal-next callback does nothing.
 */
package com.renrivex.fragments.tutorial;

import android.support.annotation.LayoutRes;

public class TutorialFragment
        extends BaseTutorialFragment {

    public static TutorialFragment newInstance(@LayoutRes final int layout) {
        TutorialFragment fragment = new TutorialFragment();
        fragment.setLayoutResId(layout);
        return fragment;
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }

}
