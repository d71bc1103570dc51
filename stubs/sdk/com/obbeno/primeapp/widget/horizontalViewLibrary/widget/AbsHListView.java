// Stand-in for the horizontal list library's AbsHListView: one row of the adapter's views, scrolled sideways by touch.
package com.obbeno.primeapp.widget.horizontalViewLibrary.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import unnamed.ViewHelperFactory;

/**
 * Lays out one view per adapter item from left to right at the list's height; a drag or fling scrolls
 * the row, a tap on an item reports it as an item click.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    /** The action mode of a multiple choice, while one runs. */
    public ActionMode choiceActionMode;
    /** The adapter's data changed since the last layout: the item views are rebuilt. */
    public boolean dataChanged;

    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            rememberSyncState();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    private final ViewHelperFactory.ViewHelper viewHelper = ViewHelperFactory.create(this);
    private final OverScroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;
    private int syncScrollX;
    private int contentWidth;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        clearChoices();
        syncScrollX = 0;
        dataChanged = true;
        requestLayout();
    }

    /** Every item has its view in the row, the first at child index 0. */
    @Override
    public int getFirstVisiblePosition() {
        return 0;
    }

    /** Keeps the current scroll offset across the next rebuild of the item views. */
    public void rememberSyncState() {
        syncScrollX = getScrollX();
    }

    /** Nothing calls setItemChecked on this list, so it has no checked items to clear or count. */
    public void clearChoices() {
    }

    public int getCheckedItemCount() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        fillItems();
        int rowHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        int rowWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(rowWidth, 0, lp.width),
                    getChildMeasureSpec(rowHeight, getPaddingTop() + getPaddingBottom(), lp.height));
        }
    }

    /** (Re)builds one child per item, handing the old child at each position back as convertView. */
    private void fillItems() {
        // A view is built for every item at once. The library's list builds views only for items
        // on screen and recycles the rest, so here a long adapter costs one child per item.
        int count = adapter == null ? 0 : adapter.getCount();
        if (!dataChanged && count == getChildCount()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View item = adapter.getView(i, old, this);
            if (item != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams lp = item.getLayoutParams();
                addViewInLayout(item, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            }
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        dataChanged = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // After a data change the pixel offset is kept, whereas the library's list restores its
        // first visible item and that item's offset.
        viewHelper.setScrollX(clamp(syncScrollX >= 0 ? syncScrollX : getScrollX()));
        syncScrollX = -1;
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, contentWidth - getWidth()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // The scroll is clamped to the content, with no overscroll or edge glow as the
                    // library's list draws.
                    viewHelper.setScrollX(clamp(getScrollX() + (int) (lastX - ev.getX())));
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    fling((int) -velocityTracker.getXVelocity());
                } else {
                    // A tap only reports an item click; a long press never reaches onItemLongClick
                    // here, unlike the library's list.
                    clickAt((int) ev.getX() + getScrollX());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void clickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }

    private void fling(int velocity) {
        scroller.fling(getScrollX(), 0, velocity, 0, 0, Math.max(0, contentWidth - getWidth()), 0, 0);
        viewHelper.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    viewHelper.setScrollX(clamp(scroller.getCurrX()));
                    viewHelper.postRunnable(this);
                }
            }
        });
    }
}
