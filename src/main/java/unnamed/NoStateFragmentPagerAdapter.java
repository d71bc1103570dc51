/*
 * Pages through a fixed list of fragments, each titled from a parallel array. The page count comes
 * from titles, so fragments needs at least as many entries as titles. Because saveState returns
 * null, the pager saves no fragment state through this adapter.
 */
package unnamed;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class NoStateFragmentPagerAdapter extends FragmentStatePagerAdapter {
    String[] titles;
    List<Fragment> fragments;

    public NoStateFragmentPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means nothing from this adapter goes into the saved instance state, so
        // pages are rebuilt from the list on restore.
        return null;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
