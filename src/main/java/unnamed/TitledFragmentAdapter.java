/*
 * Serves a pager by position, with fragments taken from a list and titles from an array. The page
 * count is the number of titles, so the fragment list needs at least as many entries as there are
 * titles.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TitledFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = TitledFragmentAdapter.class.getSimpleName();

    private String[] titles;

    private List<Fragment> fragments;

    public TitledFragmentAdapter(FragmentManager fm, String[] titles, List<Fragment> lsFragments) {
        super(fm);
        this.titles = titles;
        this.fragments = lsFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

}
