/*
 * Pages through a fixed list of fragments, titled from a parallel array, and keeps
 * FragmentStatePagerAdapter's default state saving. The page count comes from titles, so fragments
 * needs at least as many entries as titles. The public page-key constants reuse the content-type
 * labels, so a page key matches the label it names.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TitledFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = TitledFragmentPagerAdapter.class.getSimpleName();

    /**
     * Aliases of the content-type labels, so code comparing page keys and code comparing labels
     * use the same strings.
     */
    public static final String PAGE_KEY_MOVIES = ContentType.MOVIES_LABEL;
    public static final String PAGE_KEY_TV_SHOWS = ContentType.TV_SHOWS_LABEL;
    public static final String PAGE_KEY_SONGS = ContentType.SONGS_LABEL;

    private String[] titles;
    private List<Fragment> fragments;

    public TitledFragmentPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // Sized by titles, not fragments, so an extra fragment is never shown.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
