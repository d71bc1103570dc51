package unnamed;

import android.view.Gravity;

/**
 * The look shared by the app's message dialogs (DialogBase): how a title or button row is aligned.
 */
public interface DialogTheme {

    enum Alignment {
        LEFT(Gravity.LEFT | Gravity.CENTER_VERTICAL),
        CENTER(Gravity.CENTER),
        RIGHT(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }
    }
}
