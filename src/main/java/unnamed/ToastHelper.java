package unnamed;

import android.os.Handler;
import android.widget.Toast;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Shows a short toast from any thread, through the given handler of the UI thread.
 */
public class ToastHelper {

    public static void show(final String message, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ObbenoPrime.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
