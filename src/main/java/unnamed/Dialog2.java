/*
 * Turns DialogBase's two button hooks into calls on a DialogCallback, whose default methods chain
 * so that a caller only has to override the pair it cares about.
 */
package unnamed;

/**
 * Message dialog whose buttons answer to a DialogCallback (confirm/cancel, or positive/negative click).
 */
public class Dialog2 extends DialogBase {

    /** true closes the dialog. A caller implements one pair: onConfirm/onCancel or onPositiveClick/onNegativeClick. */
    public interface DialogCallback {
        /**
         * Unless it is overridden, onConfirm falls through to onPositiveClick, which answers true
         * by default, so a callback that overrides nothing closes the dialog on either button.
         */
        default boolean onConfirm() {
            return onPositiveClick();
        }

        default boolean onCancel() {
            return onNegativeClick();
        }

        default boolean onPositiveClick() {
            return true;
        }

        default boolean onNegativeClick() {
            return true;
        }
    }

    public static class DialogBuilder extends DialogBase.Builder {
        public DialogBuilder(android.content.Context context, String title, String positiveText) {
            super(context, title, positiveText);
        }

        public Dialog2 build() {
            return new Dialog2(this);
        }
    }

    private DialogCallback callback;

    /**
     * The builder carries everything the dialog shows; the callback is attached afterwards with
     * setCallback.
     */
    protected Dialog2(DialogBuilder builder) {
        super(builder);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean onPositiveButton() {
        // With no callback set, the button closes the dialog; the || keeps a null callback from
        // being called.
        return callback == null || callback.onConfirm();
    }

    @Override
    protected boolean onNegativeButton() {
        return callback == null || callback.onCancel();
    }
}
