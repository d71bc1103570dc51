package unnamed;

/**
 * A screen that shows a SplashDialog as its loading overlay (SplashDialog.setListener).
 */
public interface LoadingDialogListener {
}
