/*
 * Supplies a sliding-tab pager with fragments, titles and one icon per tab. The page count comes
 * from the titles array, while getItem reads the fragment list and the icon comes from tabIcons,
 * so all three must cover the same positions. instantiateItem writes the fragment the pager
 * actually created or restored back into the list passed in, so getItem and other holders of that
 * list use the live instance.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.widget.PagerSlidingTabStrip;

import java.util.List;

public class IconTabFragmentAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private static final String TAG = IconTabFragmentAdapter.class.getSimpleName();

    private String[] titles;

    /**
     * Static, so it is shared by every instance; each constructor overwrites it, and the most
     * recently built adapter's icons apply to all.
     */
    public static int[] tabIcons = null;
    private List<Fragment> fragments;

    public IconTabFragmentAdapter(FragmentManager fm, String[] titles, List<Fragment> lsFragments, int[] lsIcons) {
        super(fm);
        this.titles = titles;
        this.fragments = lsFragments;
        this.tabIcons = lsIcons;
    }

    public IconTabFragmentAdapter(FragmentManager fm, String[] titles, List<Fragment> lsFragments) {
        super(fm);
        this.titles = titles;
        this.fragments = lsFragments;
        // The default has six icons, so getPageIconResId(position) supports at most six tabs.
        this.tabIcons = new int[]{R.drawable.icon_home_selector, R.drawable.icon_movie_selector, R.drawable.icon_tv_selector, R.drawable.icon_music_selector, R.drawable.icon_collections_selector, R.drawable.icon_downloads_selector};
    }

    @Override
    public int getPageIconResId(int position) {
        return tabIcons[position];
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may restore a saved fragment without calling getItem. Only the four listed
        // fragment types are written back into the list; any other type leaves its slot unchanged.
        final Object mInstantiateItem = super.instantiateItem(container, position);
        if (mInstantiateItem instanceof CategoryTabFragment) {
            this.fragments.set(position, (CategoryTabFragment) mInstantiateItem);
        } else if (mInstantiateItem instanceof EpisodicTabFragment2) {
        	this.fragments.set(position, (EpisodicTabFragment2) mInstantiateItem);
        } else if (mInstantiateItem instanceof PlaylistFragment) {
            this.fragments.set(position, (PlaylistFragment) mInstantiateItem);
        } else if (mInstantiateItem instanceof MyVideosTabFragment) {
            this.fragments.set(position, (MyVideosTabFragment) mInstantiateItem);
        }
        return mInstantiateItem;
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
