// Stand-in for the horizontal list library's view helper on API 16 and later: as on API 14, but animation-timed posts.
package unnamed;

import android.view.View;

public class JellyBeanViewHelper extends IcsViewHelper {

    public JellyBeanViewHelper(View view) {
        super(view);
    }

    @Override
    public void postRunnable(Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
