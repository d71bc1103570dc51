// Stand-in for the horizontal list library's view helper on API 16 and later: animation-timed posts.
package unnamed;

import android.view.View;

public class JellyBeanViewHelper extends ViewHelperFactory.ViewHelper {

    public JellyBeanViewHelper(View view) {
        super(view);
    }

    @Override
    public void setScrollX(int value) {
        view.setScrollX(value);
    }

    @Override
    public void postRunnable(Runnable runnable) {
        view.postOnAnimation(runnable);
    }

    @Override
    public boolean isScrollSupported() {
        return view.isHardwareAccelerated();
    }
}
