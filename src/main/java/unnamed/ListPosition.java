/*
 * Pooled value object for an expandable-list position. obtain() reuses an instance from a static
 * pool of up to five, or makes a new one, and recycle() hands it back. The pool is guarded by
 * synchronizing on the list itself. An instance must not be used after recycle(), because a later
 * obtain() hands it out again with new values.
 */
package unnamed;

import android.widget.ExpandableListView;

import java.util.ArrayList;

public class ListPosition {
	private static ArrayList<ListPosition> recycledPool = new ArrayList<ListPosition>(
			5);

	public int group;
	public int child;
	public int index;

	/**
	 * 1 for a child position, 2 for a group position.
	 */
	public int type;

	private void reset() {
		group = 0;
		child = 0;
		index = 0;
		type = 0;
	}

	/**
	 * Type 1 packs both group and child. Any other type, including the 0 set by reset(), packs
	 * only the group.
	 */
	public long getPackedPosition() {
		return type == 1 ? ExpandableListView
				.getPackedPositionForChild(group, child)
				: ExpandableListView.getPackedPositionForGroup(group);
	}

	public static ListPosition obtainGroup(int groupPos) {
		return obtain(2, groupPos, 0, 0);
	}

	public static ListPosition obtain(int type, int group, int child, int index) {
		ListPosition pos = acquire();
		pos.type = type;
		pos.group = group;
		pos.child = child;
		pos.index = index;
		return pos;
	}

	private static ListPosition acquire() {
		synchronized (recycledPool) {
			if (recycledPool.size() > 0) {
				ListPosition pos = recycledPool.remove(0);
				pos.reset();
				return pos;
			} else {
				return new ListPosition();
			}
		}
	}

	public void recycle() {
		synchronized (recycledPool) {
			if (recycledPool.size() < 5) {
				recycledPool.add(this);
			}
		}
	}

	private ListPosition() {

	}
}
