/* Stand-in for AppIntro's ISlidePolicy: a slide that may hold the user back from the next one. */
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
