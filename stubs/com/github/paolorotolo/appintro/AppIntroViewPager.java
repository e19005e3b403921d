/* Stand-in for AppIntro's AppIntroViewPager (the served one lacks isFirstSlide and goToPreviousSlide). */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class AppIntroViewPager extends ViewPager {

    public AppIntroViewPager(Context context) {
        super(context);
    }

    /** size is the slide count; slides run left to right, so the first is always item 0. */
    public boolean isFirstSlide(int size) {
        return getCurrentItem() == 0;
    }

    public void goToPreviousSlide() {
        setCurrentItem(getCurrentItem() - 1, false);
    }
}
