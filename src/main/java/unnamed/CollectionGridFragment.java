package unnamed;

import com.obbeno.primeapp.xmlmodels.Category;

/**
 * The collection grid screen's fragment: the episodic grid over the category's only container, paged
 * by that container's id.
 */
public class CollectionGridFragment extends EpisodicTabFragment {

    public CollectionGridFragment() {
    }

    public CollectionGridFragment(Category category) {
        super(category);
    }
}
