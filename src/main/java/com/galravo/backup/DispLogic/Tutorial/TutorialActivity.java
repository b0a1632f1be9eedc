/*
 * Runs a four-page tutorial that pages itself, closes on its own, and records in default shared
 * preferences that it was finished. startActivityIfNeeded launches it only while that flag is
 * unset. onCreate sets up a reversed pager whose first page sits at the last position, then starts
 * two timers. One timer steps the pager toward position 0 every few seconds and closes once it
 * gets there; the other closes after a fixed timeout. The skip handler, both timers, the
 * overscroll check and the back key all close through onBackPressed, which is where the flag is
 * written.
 */
package com.galravo.backup.DispLogic.Tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.CustomComponents.PageIndicator;
import com.galravo.backup.R;
import com.galravo.backup.network.NetSettings;

import java.util.Timer;
import java.util.TimerTask;

public class TutorialActivity extends AppCompatActivity{

    /**
     * Preference key read by startActivityIfNeeded and set to true by onBackPressed; once it is
     * true, that method no longer launches the tutorial.
     */
    private static final String SHARED_PREF_TUTORIAL_FINISHED = "SHARED_PREF_TUTORIAL_FINISHED";

    /**
     * Pager timer period in milliseconds. With a start offset of 0, the pager moves from position
     * 3 at 4 s, 8 s and 12 s and closes at 16 s.
     */
    private static final long PAGING_DELAY = 4000;
    /**
     * 30 000 ms limit after which the tutorial closes even if touching the pager has stopped the
     * auto-paging.
     */
    private static final long CLOSING_DELAY = 1000 * 30;

    private ViewPager mViewPager = null;
    private PageIndicator mPagerIndicator = null;
    private FragmentPagerAdapter mAdapter = null;
    /**
     * Mirrors the pager's selected position and is kept in sync by onPageSelected. The timer and
     * overscroll logic read it, and 0 means the last tutorial page is showing.
     */
    private int mCurrentPage = 0;
    private Timer mPagerTimer = null;
    private Timer mTimeoutTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        // Returning false leaves the touch to the pager so swiping still works; touching stops
        // only the paging timer, not the timeout.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // cancel pager timer if user touch the pager
                cancelPagerTimerIfNeeded();
                return false;
            }
        });
        mPagerIndicator = (PageIndicator) findViewById(R.id.tutorial_page_indicator);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions are reversed: position p shows page count - p - 1, so position 3 shows
                // page 0 and position 0 shows page 3.
                return TutorialFragment.getInstance(getCount() - position - 1);
            }

            @Override
            public int getCount() {
                return 4;
            }
        };

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Counts consecutive scroll callbacks at position 0 with zero offset; any other
            // callback resets it.
            int overscrollCounter = 0;

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // on overscroll close tutorial
                // each overscroll tick increment counter.
                // zero position and 0 offset is a hint at the end, to close tutorial after the first overscroll.
                // first overscroll also consumed by pager.
                // we need to close tutorial on the 3rd attempt to sustain overscroll event.
                if (mCurrentPage == 0 && v == 0) {
                    if (++overscrollCounter > 2) {
                        onBackPressed();
                    }
                } else {
                    // reset counter if drag doing
                    overscrollCounter = 0;
                }
            }

            @Override
            public void onPageSelected(int i) {
                mPagerIndicator.setCurrentPage(i);
                mCurrentPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Starts at the last position, which the reversed getItem maps to page 0; the indicator
        // gets the same position so both agree before any swipe.
        mCurrentPage = mAdapter.getCount() - 1;

        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurrentPage);

        mPagerIndicator.setTotalPages(mAdapter.getCount());
        mPagerIndicator.setCurrentPage(mCurrentPage);

        // With no extra offset, the first automatic step comes after one PAGING_DELAY.
        prepareAndTriggerTimers(0);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The timers run on their own threads and would keep calling into this activity, so they
        // are cancelled before it is destroyed.
        cancelTimersIfNeeded();
        super.onDestroy();
    }

    /**
     * Replaces any running pager timer, while the timeout timer is created anew on each call.
     * Timer tasks run off the main thread, so each one posts to the UI thread with runOnUiThread
     * before touching views or closing.
     */
    private void prepareAndTriggerTimers(long startImmediateMS) {
        if (mPagerTimer != null) {
            mPagerTimer.cancel();
        }
        mPagerTimer = new Timer("PagerTimer");
        mPagerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At position 0 (the last page) the timer stops itself and closes;
                        // otherwise it moves one position down, and onPageSelected then updates
                        // mCurrentPage.
                        if (mCurrentPage == 0) {
                            cancelPagerTimerIfNeeded();
                            onBackPressed();
                        } else {
                            mViewPager.setCurrentItem(mCurrentPage - 1);
                        }
                    }
                });
            }
        }, startImmediateMS + PAGING_DELAY, PAGING_DELAY);

        mTimeoutTimer = new Timer("TimeoutTimer");
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
        }, CLOSING_DELAY);
    }

    private void cancelTimersIfNeeded() {
        cancelPagerTimerIfNeeded();

        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            // cancel stops future runs, purge drops cancelled tasks from the queue, and nulling
            // the field turns repeat calls into no-ops.
            mTimeoutTimer.purge();
            mTimeoutTimer = null;
        }
    }

    private void cancelPagerTimerIfNeeded() {
        if (mPagerTimer != null) {
            mPagerTimer.cancel();
            mPagerTimer.purge();
            mPagerTimer = null;
        }
    }

    /**
     * Closes the tutorial the same way as the back key, so skipping also stores the finished flag.
     */
    public void OnSkip(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The flag is written after the back handling on every call; apply stores it
        // asynchronously.
        super.onBackPressed();

        // save state
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHARED_PREF_TUTORIAL_FINISHED, true).apply();
    }

    /**
     * Returns true only when it started the tutorial, that is when the finished flag is false or
     * missing.
     */
    public static boolean startActivityIfNeeded(Context from) {
        boolean hasStarted = false;
        if (!PreferenceManager.getDefaultSharedPreferences(from).getBoolean(SHARED_PREF_TUTORIAL_FINISHED, false)) {
            hasStarted = true;
            Intent intent = new Intent(from, TutorialActivity.class);
            from.startActivity(intent);
        }
        return hasStarted;
    }

    private static boolean isAuthenticated() {
        switch (NetSettings.profile) {
            case SMILE_012: {
                if (!TextUtils.isEmpty(GProp.appProperties.getUsername())) {
                    return true;
                }
            }
            case PELE:
            case ORANGE: {
                if (!TextUtils.isEmpty(GProp.appProperties.uKey) && GProp.appProperties.isCredentialsSaved) {
                    return true;
                }
            }
        }
        return false;
    }
}
