/*
 * Supplies ViewPager pages, one for each drawable resource id in pageImages, each inflated from
 * tutorial_page with that image as its background.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbeno.primeapp.R;

import java.util.ArrayList;

public class TutorialPagerAdapter extends PagerAdapter{
    private ArrayList<Integer> pageImages=null;
    private Context context;
    public TutorialPagerAdapter(Context context,ArrayList<Integer> pageImages) {
        this.pageImages = pageImages;
        this.context=context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view returned by instantiateItem, and the cast requires the layout's
        // root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.tutorial_page, container, false);

        ImageView imageView = (ImageView) itemView
                .findViewById(R.id.tutorial_page_image);
        // pos is within range because getCount returns the size of this same list.
        imageView.setBackgroundResource(pageImages.get(pos));

        container.addView(itemView);

        return itemView;
    }



    @Override
    public int getCount() {
        return pageImages.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added to the container.
        container.removeView(((LinearLayout) object));
    }
}
