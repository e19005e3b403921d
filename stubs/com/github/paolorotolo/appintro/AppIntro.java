/* Stand-in for AppIntro (the served 4.1.0's pager lacks two called members): pages through the added slides with Skip, Next and Done buttons built in code. */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    public static final int PAGER_ID = View.generateViewId();
    public static final int SKIP_BUTTON_ID = View.generateViewId();
    public static final int NEXT_BUTTON_ID = View.generateViewId();
    public static final int DONE_BUTTON_ID = View.generateViewId();

    protected final List<Fragment> fragments = new ArrayList<>();
    protected AppIntroViewPager pager;

    private FragmentPagerAdapter adapter;
    private LinearLayout bar;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean skipShown = true;
    private boolean progressShown = true;
    private boolean goBackLock;
    private int current;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new AppIntroViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });

        skipButton = button(SKIP_BUTTON_ID, "SKIP", v -> onSkipPressed(currentFragment()));
        nextButton = button(NEXT_BUTTON_ID, "NEXT", v -> {
            if (policyRespected()) pager.setCurrentItem(current + 1, false);
        });
        doneButton = button(DONE_BUTTON_ID, "DONE", v -> {
            if (policyRespected()) onDonePressed(currentFragment());
        });
        bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        bar.addView(nextButton);
        bar.addView(doneButton);

        // The screen is built in code with no page indicator, unlike the library, which shows
        // progress dots.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateButtons();
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressShown = enabled;
        updateButtons();
    }

    public void setGoBackLock(boolean lock) {
        goBackLock = lock;
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    @Override
    public void onBackPressed() {
        if (goBackLock) return;
        if (pager.isFirstSlide(fragments.size())) {
            super.onBackPressed();
        } else {
            pager.goToPreviousSlide();
        }
    }

    private Fragment currentFragment() {
        return fragments.isEmpty() ? null : fragments.get(current);
    }

    /** Asks the current slide, if it has a policy, whether the user may move on. */
    private boolean policyRespected() {
        Fragment fragment = currentFragment();
        if (fragment instanceof ISlidePolicy && !((ISlidePolicy) fragment).isPolicyRespected()) {
            ((ISlidePolicy) fragment).onUserIllegallyRequestedNextPage();
            return false;
        }
        return true;
    }

    private void pageSelected(int position) {
        if (position == current) return;
        if (position > current && !policyRespected()) {
            pager.setCurrentItem(current, false);
            return;
        }
        Fragment old = currentFragment();
        current = position;
        updateButtons();
        onSlideChanged(old, currentFragment());
    }

    private void updateButtons() {
        boolean last = current >= fragments.size() - 1;
        skipButton.setVisibility(skipShown ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(progressShown && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressShown && last ? View.VISIBLE : View.GONE);
    }
}
