/*
 * Watches touches on the way to the content without taking them. A finger moving up more than
 * PULL_DISTANCE from where it went down, while the content sits at its end, starts one footer
 * refresh: refreshing is set, the footer is shown and the listener is called. Later moves do
 * nothing until onFooterRefreshComplete clears refreshing. setupRefresh must run for a footer to
 * appear; without it only the listener fires. After disableRefresh no pull triggers again.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around a grid or list: pulling up past the end of the list shows a footer and tells
 * the footer listener, until the host calls onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * Compared with getY() deltas, so this is 40 raw pixels, not density-independent units.
     */
    private static final int PULL_DISTANCE = 40;
    private OnFooterRefreshListener footerRefreshListener;
    private TextView footer;
    private boolean refreshEnabled = true;
    /**
     * Set on trigger and cleared only by onFooterRefreshComplete, so one pull gives one listener
     * call.
     */
    private boolean refreshing;
    /**
     * Recorded on ACTION_DOWN; each ACTION_MOVE measures the upward travel from here.
     */
    private float downY;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Adds the (hidden) footer below the content.
     */
    public void setupRefresh() {
        // Runs once; later calls do nothing. The footer is added after the existing children, so
        // the content stays at child index 0, where contentAtEnd looks for it.
        if (footer == null) {
            footer = new TextView(getContext());
            footer.setText("Loading...");
            footer.setGravity(Gravity.CENTER);
            footer.setVisibility(GONE);
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    public void onFooterRefreshComplete() {
        refreshing = false;
        hideFooter();
    }

    public void hideFooter() {
        if (footer != null) {
            footer.setVisibility(GONE);
        }
    }

    public void disableRefresh() {
        refreshEnabled = false;
        hideFooter();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && refreshEnabled && !refreshing
                && downY - ev.getY() > PULL_DISTANCE && contentAtEnd()) {
            refreshing = true;
            if (footer != null) {
                footer.setVisibility(VISIBLE);
            }
            if (footerRefreshListener != null) {
                footerRefreshListener.onFooterRefresh(this);
            }
        }
        // Never intercepts, so the list keeps getting every event and scrolls normally while this
        // only observes.
        return false;
    }

    /** True when the content's last item is fully shown (or the content is no list). */
    private boolean contentAtEnd() {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (!(content instanceof AbsListView)) {
            return true;
        }
        AbsListView list = (AbsListView) content;
        int count = list.getCount();
        // Example: count 10 with last visible position 7 gives false, because the end is not on
        // screen yet. An empty list (count 0) gives true.
        if (count == 0 || list.getLastVisiblePosition() < count - 1) {
            return count == 0;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // Even when the last row is visible, it must end within the padded height. For example,
        // with height 800, bottom padding 20 and row bottom 790, the result is false.
        return last == null || last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
