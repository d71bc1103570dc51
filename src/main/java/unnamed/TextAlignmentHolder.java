package unnamed;

import android.view.Gravity;

/**
 * Where a message dialog lines up its text (MessageDialog.Builder.setTextAlignment).
 */
public class TextAlignmentHolder {

    public enum TextAlignment {
        LEFT(Gravity.LEFT);

        public final int gravity;

        TextAlignment(int gravity) {
            this.gravity = gravity;
        }
    }
}
