/*
 * Turns DialogBase's two button hooks into calls on a MessageDialogCallback. Unlike Dialog2's
 * callback, it has no default methods, so a caller must implement both.
 */
package unnamed;

/**
 * Message dialog whose buttons answer to a MessageDialogCallback.
 */
public class MessageDialog extends DialogBase {

    /** true closes the dialog. */
    public interface MessageDialogCallback {
        boolean onPositive();

        boolean onNegative();
    }

    public static class Builder extends DialogBase.Builder {
        public Builder(android.content.Context context, String title, String positiveText) {
            super(context, title, positiveText);
        }

        public MessageDialog build() {
            return new MessageDialog(this);
        }
    }

    private MessageDialogCallback callback;

    protected MessageDialog(Builder builder) {
        super(builder);
    }

    public void setCallback(MessageDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean onPositiveButton() {
        // With no callback set, either button closes the dialog; otherwise the callback's answer
        // decides, unless the builder turned on autoDismiss.
        return callback == null || callback.onPositive();
    }

    @Override
    protected boolean onNegativeButton() {
        return callback == null || callback.onNegative();
    }
}
