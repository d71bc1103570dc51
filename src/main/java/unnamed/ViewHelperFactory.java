/*
 * Picks a platform-specific helper for scrolling a view horizontally and posting work to it.
 * create() returns the Jelly Bean helper from API 16, the ICS helper from API 14, and otherwise a
 * legacy helper. The legacy helper scrolls with scrollTo, posts through View.post and reports
 * scrolling as unsupported.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public class ViewHelperFactory {

	public static class LegacyViewHelper extends ViewHelper {

		public LegacyViewHelper(View view) {
			super(view);
		}

		@Override
		public void setScrollX(int value) {
			// Each call is logged, and the current vertical scroll is kept so that only the
			// horizontal position changes.
			DebugLog.logWarningTag("ViewHelper","setScrollX: " + value);
			view.scrollTo(value, view.getScrollY());
		}

		@Override
		public void postRunnable(Runnable runnable) {
			view.post(runnable);
		}

		@Override
		public boolean isScrollSupported() {
			return false;
		}
	}

	public static abstract class ViewHelper {
		protected View view;

		protected ViewHelper(View view) {
			this.view = view;
		}

		public abstract void setScrollX(int value);

		public abstract void postRunnable(Runnable runnable);

		public abstract boolean isScrollSupported();
	}

	public static final ViewHelper create(View view) {
		ViewHelper viewHelper;

		// The checks run newest first, so a device qualifying for both gets the Jelly Bean helper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			viewHelper = new JellyBeanViewHelper(view);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewHelper = new IcsViewHelper(view);
		} else {
			viewHelper = new LegacyViewHelper(view);
		}

		return viewHelper;
	}
}
