/*
 * Wraps another ActionModeChoiceListener and adds the list-side bookkeeping for a horizontal
 * list's choice action mode. Each callback is forwarded to the wrapped listener. This class also
 * turns off long clicks when the mode starts, and clears choices and re-lays out the list when it
 * ends. setCallback must be called before the mode starts, because every forwarding method calls
 * the wrapped listener without a null check; hasCallback lets callers test for that.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AbsHListView;

public class ChoiceModeCallback implements ActionModeChoiceListener {

	private AbsHListView listView;
	private ActionModeChoiceListener callback;

	public ChoiceModeCallback(AbsHListView listView) {
		this.listView = listView;
	}
	
	
	
	public void setCallback(ActionModeChoiceListener callback) {
		this.callback = callback;
	}

	public boolean hasCallback() {
		return callback != null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		boolean res = false;
		// Long clicks are turned off only when the wrapped listener accepts the mode, so a refused
		// mode leaves the list untouched.
		if (callback.onCreateActionMode(actionMode, menu)) {
			listView.setLongClickable(false);
			res = true;
		}
		return res;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		return callback.onPrepareActionMode(actionMode, menu);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		return callback.onActionItemClicked(actionMode, menuItem);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		callback.onDestroyActionMode(actionMode);
		// The list drops its mode reference, clears its choices and is marked as changed before
		// requestLayout, so the next layout reflects the empty selection; long clicks come back
		// last.
		listView.choiceActionMode = null;
		listView.clearChoices();
		listView.dataChanged = true;
		listView.rememberSyncState();
		listView.requestLayout();

		listView.setLongClickable(true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		callback.onItemCheckedStateChanged(mode, position, id, checked);

		// Unchecking the last item ends the mode: a checked count going from 1 to 0 calls finish.
		if (listView.getCheckedItemCount() == 0) {
			mode.finish();
		}
	}
}
