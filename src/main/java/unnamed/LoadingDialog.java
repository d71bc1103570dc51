package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's "Loading..." spinner, shown as soon as it is created.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage("Loading...");
        setIndeterminate(true);
    }

    public static LoadingDialog create(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.show();
        return dialog;
    }
}
