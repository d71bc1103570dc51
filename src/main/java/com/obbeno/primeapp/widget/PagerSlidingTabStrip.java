/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager installs the strip's own page-change
 * listener, which records the selected page, marks the matching tab and forwards each event to the
 * listener given through setOnPageChangeListener. refresh rebuilds the tab views from the adapter,
 * and onDraw paints the dividers and the indicator from those views' positions. Call setViewPager
 * after the pager has its adapter, and refresh again when the pages or the offline mode change.
 */
package com.obbeno.primeapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row over a ViewPager: one tab per page (its icon when the adapter is an {@link a}, else its
 * title) in a LinearLayout, the strip's first child, with an indicator under the selected tab. Taps
 * select pages only while the strip is clickable; in offline mode only the last tab is enabled.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** An adapter whose tabs show icons: the drawable id of a page's tab. */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private ViewPager pager;
    /**
     * setViewPager replaces the pager's own listener, so other code registers here and receives
     * each event forwarded.
     */
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Index into tabsContainer's children; it picks both the selected tab and where the indicator
     * is drawn.
     */
    private int selectedPage;
    private boolean clickable = true;
    private boolean offlineMode;
    private int indicatorColor = 0xFF666666;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;
    private int textColor = 0xFF666666;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        // 3 dp converted to pixels, e.g. 6 px at density 2.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // With setFillViewport, this row fills the strip's width, so the weighted tabs share it
        // instead of scrolling.
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (delegate != null) {
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
                updateSelection();
                if (delegate != null) {
                    delegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) {
                    delegate.onPageScrollStateChanged(state);
                }
            }
        });
        // The listener reports only later changes, so the starting page is read from the pager.
        selectedPage = pager.getCurrentItem();
        refresh();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    /** Builds the tabs again from the pager's adapter. */
    public void refresh() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        // Without a pager or adapter the count is 0 and the strip is left empty; the title branch
        // is therefore reached only with an adapter present.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab;
            if (adapter instanceof IconTabProvider) {
                ImageButton icon = new ImageButton(getContext());
                icon.setBackgroundColor(0);
                icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setText(adapter.getPageTitle(i));
                title.setGravity(Gravity.CENTER);
                title.setTextColor(textColor);
                tab = title;
            }
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so setClickale takes effect at once, unlike offline
                    // mode.
                    if (clickable) {
                        pager.setCurrentItem(position);
                    }
                }
            });
            // Offline, only index count - 1 stays enabled, e.g. with 4 tabs only index 3; disabled
            // tabs are drawn at 30% alpha.
            tab.setEnabled(!offlineMode || i == count - 1);
            tab.setAlpha(tab.isEnabled() ? 1f : 0.3f);
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The rebuilt views start unselected, so the recorded page is marked again.
        updateSelection();
    }

    public void update() {
        refresh();
    }

    private void updateSelection() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == selectedPage);
        }
        invalidate();
    }

    public void setSelectedPage(int position) {
        // selectedPage is not set here; it changes when the pager's listener reports the new page.
        if (pager != null) {
            pager.setCurrentItem(position);
        }
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    /** Whether tapping a tab selects its page. */
    public void setClickale(boolean clickable) {
        this.clickable = clickable;
    }

    /** Offline, only the last tab (My Videos) stays enabled; applied by the next refresh. */
    public void setAppOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        // The colour is kept for tabs built by later refreshes and applied now to existing text
        // tabs; icon tabs are skipped.
        textColor = color;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            if (tabsContainer.getChildAt(i) instanceof TextView) {
                ((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
            }
        }
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(dividerColor);
        // Starting at 1 puts a one-pixel divider at the left edge of every tab except the first,
        // across the middle half of the height, e.g. 12 to 36 for a height of 48.
        for (int i = 1; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + 1, height * 3 / 4, paint);
        }
        // getChildAt gives null when selectedPage is past the last tab, e.g. before any tabs are
        // built, and the indicator is then skipped.
        View selected = tabsContainer.getChildAt(selectedPage);
        if (selected != null) {
            paint.setColor(indicatorColor);
            canvas.drawRect(selected.getLeft(), height - indicatorHeight, selected.getRight(), height, paint);
        }
    }
}
