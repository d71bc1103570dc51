/*
 * Empty abstract base that filter list adapters extend from BaseAdapter.
 */
package unnamed;

import android.widget.BaseAdapter;

public abstract class FilterListAdapter extends BaseAdapter {

}
