package unnamed;

import com.obbeno.primeapp.xmlmodels.Container;

/**
 * The collections screen's fragment: a grid of cascaded collection tiles over one container, each
 * opening its playlist.
 */
public class CollectionsFragment extends PlaylistFragment {

    public CollectionsFragment() {
    }

    public CollectionsFragment(Container container) {
        super(container);
    }
}
