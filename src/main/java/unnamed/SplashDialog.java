package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;

import java.io.File;

/**
 * Full screen dialog that shows the splash image and a status text.
 */
public class SplashDialog extends Dialog 
{
    /** Value returned by showSplash(). */
    boolean splashShown = false;
    Handler delayHandler = null;
    int  layoutRes = 0;
    View rootView  = null;
    
    /** Reference back to initiating activity. This will be used
     * to retrieve resources. */
    Activity activity = null;
    
    
    /** Main handler used for processing on the main UI thread. */
    Handler uiHandler = new Handler();
    
    // Preference key holding the path of the splash image.
    private String splashPathKey = "splash_path";
    
    private ImageView logoView;
    
    /**
     * The listener.
     */
    private LoadingDialogListener listener;

    /**
     * The view showing the status text.
     */
    TextView statusView;

    /**
     * Instantiates a new splash dialog.
     *
     * @param context the context
     * @param themeRes the theme res id
     * @param layoutRes the layout res id
     */
    public SplashDialog( final Context context, int themeRes, int layoutRes ) {
        super( context, themeRes );
        splashShown = false;

        this.layoutRes = layoutRes;
                
        // context must be an Activity. These casts throw ClassCastException otherwise.
        activity = (Activity)context;
        setOwnerActivity( (Activity)context );
        
        // Must come before setContentView below, or the framework throws once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Inflated without a parent, so layout params on the root come from setContentView.
        rootView = ((Activity)context).getLayoutInflater().inflate( layoutRes, null );
        
        
        logoView = (ImageView)rootView.findViewById( R.id.imgLogo );
                               
        setCanceledOnTouchOutside( false );
        super.setCancelable( false );
        
        setContentView( rootView );
        
        // Looked up after setContentView, because the dialog's findViewById searches the window
        // content.
        statusView = (TextView)findViewById(R.id.statusText);
        
        // Runs inside the constructor, so a subclass override executes before the subclass's own
        // field initializers.
        onInit();
        loadSplashImage();
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public void setListener(LoadingDialogListener listener) {
        this.listener = listener;
    }
    
    public void onInit()
    {
    }

    /**
     * Shows the stored splash image, or the default one if there is none.
     */
    private void loadSplashImage() {
    	boolean noSplash = true; 
    	// "-1" is the default that marks no stored path.
    	String path = SharedPreferenceHelper.getString(splashPathKey, "-1");
		if(path!=null && !"-1".equals(path))
		{
			File f = new File(path);
			if(f!=null && f.exists())
			{
				noSplash = false;
			}
		}
		if(noSplash)
		{
			this.logoView.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.splash_screen));
		}else
		{
			File file = new File(path);
			// A file of 0 or 1 bytes counts as missing, and the default image is shown.
			if (!file.exists() || file.length()<=1 ){
                logoView.setImageDrawable(activity.getResources().getDrawable(R.drawable.splash_screen));
			}else {
				Bitmap splashBannerBitmap = BitmapFactoryInstrumentation.decodeFile(path);
				this.logoView.setImageBitmap(splashBannerBitmap);
			}
		}
        
    }

    /**
     * Set the status text to display e.g. "Downloading..."
     */

    public void setStatus( final String status )
    {
        // Posted to the handler of the thread that built the dialog, so any thread may call this.
        // The text changes later, not on return.
        this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SplashDialog.this.statusView.setText( status );
                }
            });
    }

    /**
     * Overriding the onBackPressed() method allows us to disable
     * the back button during the loading sequence.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Show the splash dialog.
     *
     * @return the splashShown flag
     */
    public boolean showSplash()
    {
        super.show();
        return this.splashShown;
    }
    
}
