// Stand-in for the horizontal list library's view helper on API 14 and 15: plain posts.
package unnamed;

import android.view.View;

public class IcsViewHelper extends ViewHelperFactory.ViewHelper {

    public IcsViewHelper(View view) {
        super(view);
    }

    @Override
    public void setScrollX(int value) {
        view.setScrollX(value);
    }

    @Override
    public void postRunnable(Runnable runnable) {
        view.post(runnable);
    }

    @Override
    public boolean isScrollSupported() {
        return view.isHardwareAccelerated();
    }
}
