/*
 * One shared instance keeps the pager, its fragments and two kinds of listener: the list of pager
 * screens and at most one stacked screen. setPager and setFragments must be called before
 * selectPage or the reload calls have anything to act on. refresh reloads all screens, while reset
 * first closes and forgets the stacked one.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the home pager, its fragments and the screens that listen to it: after a login the listeners
 * reload, after a billing or user change the stacked screen closes and the others reload.
 */
public class PagerController {

    private static final PagerController instance = new PagerController();

    private final List<PagerListener> listeners = new ArrayList<PagerListener>();
    private PagerListener secondaryListener;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private ViewPager pager;

    public static PagerController getInstance() {
        return instance;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    /**
     * The listener list is rebuilt from the fragments that implement PagerListener, which drops
     * any listener added earlier through addListener.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
        listeners.clear();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PagerListener) {
                listeners.add((PagerListener) fragment);
            }
        }
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public void addListener(PagerListener listener) {
        // Adding the same listener twice is ignored, so it is reloaded once per refresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PagerListener listener) {
        listeners.remove(listener);
    }

    public void setSecondaryListener(PagerListener listener) {
        secondaryListener = listener;
    }

    public void selectPage(int position) {
        // Before setPager is called this does nothing.
        if (pager != null) {
            pager.setCurrentItem(position);
        }
    }

    public void refresh() {
        // The loop runs over a copy, so a listener that adds or removes itself while reloading
        // does not break the iteration.
        for (PagerListener listener : new ArrayList<PagerListener>(listeners)) {
            listener.startIdleCountDown();
        }
        if (secondaryListener != null) {
            secondaryListener.startIdleCountDown();
        }
    }

    public void reset() {
        if (secondaryListener != null) {
            // A negative position tells the stacked screen to close; it is forgotten before the
            // pager screens reload.
            secondaryListener.onPageSelected2(-1);
            secondaryListener = null;
        }
        for (PagerListener listener : new ArrayList<PagerListener>(listeners)) {
            listener.startIdleCountDown();
        }
    }
}
