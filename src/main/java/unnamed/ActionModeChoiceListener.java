package unnamed;

import android.view.ActionMode;

/**
 * An action mode callback that is also told when an item's checked state changes.
 */
public interface ActionModeChoiceListener extends ActionMode.Callback {
    void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
