package unnamed;

/**
 * Where a message dialog lines up its text (MessageDialog.Builder.setTextAlignment).
 */
public class TextAlignmentHolder {

    public enum TextAlignment {
        LEFT
    }
}
