// Stand-in for the auto-scrolling ViewPager widget: advances one page per interval, its page slides slowed by a factor.
package com.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 3000;
    private double autoScrollFactor = 1.0;
    private boolean running;
    private FactorScroller scroller;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                scroller.factor = autoScrollFactor;
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
                scroller.factor = 1.0;
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new FactorScroller(context);
        try {
            // ViewPager animates page changes with its private scroller: ours stretches their duration
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            // the slides keep ViewPager's own speed
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** Automatic page slides take this many times ViewPager's usual duration. */
    public void setAutoScrollDurationFactor(double factor) {
        this.autoScrollFactor = factor;
    }

    /** Starts advancing a page every interval. */
    public void startAutoScroll() {
        running = true;
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, interval);
    }

    /** Stops advancing. */
    public void stopAutoScroll() {
        running = false;
        handler.removeCallbacks(advance);
    }

    private static final class FactorScroller extends Scroller {
        double factor = 1.0;

        FactorScroller(Context context) {
            super(context, new Interpolator() {
                @Override
                public float getInterpolation(float t) {
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            });
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
