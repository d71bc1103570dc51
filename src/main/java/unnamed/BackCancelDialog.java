/*
 * Dialog that, after the normal back-key handling, also notifies an optional cancel listener, so a
 * caller can react when the user leaves the dialog with the back key.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class BackCancelDialog extends Dialog {
	private DialogInterface.OnCancelListener cancelListener;

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

	public BackCancelDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onBackPressed() {
		// The superclass runs first, so the listener fires after Dialog's own handling; with no
		// listener set, only the default behavior happens.
		super.onBackPressed();
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
	}
}
