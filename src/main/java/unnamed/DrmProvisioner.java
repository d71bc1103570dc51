/*
 * Runs DRM provisioning through a lazily created singleton and routes the app onward once the
 * request completes. provision sends the request built by DrmProvisionRequests. A success response
 * switches the app into demo mode and hands control to BillingManager, while a failure shows a
 * modal dialog. In both paths, a LoginActivity passed as context is finished.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obbeno.primeapp.activities.LoginActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

public class DrmProvisioner {
	private static final String TAG = DrmProvisioner.class.getSimpleName();
	private static DrmProvisioner instance;

	public static DrmProvisioner getInstance() {
		// Creation is not synchronized, so concurrent first calls could each create an instance.
		if (instance == null) {
			instance = new DrmProvisioner();
		}
		return instance;
	}

	private DrmProvisioner() {
	}

	public void provision(final Context context) {
		RequestParams params = DrmProvisionRequests.createProvisionParams();
		DrmProvisionRequests.sendProvisionRequest(params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headerList, byte[] provisionData ) {

				try {
					// Success is judged by the HTTP callback alone. After demo mode is set, the
					// branch is: online goes to resumePending, offline and authenticated goes to
					// retryMessage, otherwise playNow.
					ObbenoPrime.getInstance().setDemoMode(true);
					if(ObbenoPrime.getInstance().isOnline()){
						BillingManager.getInstance().resumePending();
					}else{
						if(ObbenoPrime.getInstance().isAuthenticated()){
							BillingManager.getInstance().retryMessage();
						}else{
							BillingManager.getInstance().playNow();
						}
					}
					if(context instanceof LoginActivity)
						((Activity)context).finish();
				} catch (Exception e) {
					DebugLog.logWarningTag(TAG, TAG + " exception: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headerList, byte[] provisionData, Throwable e ) {

				try {
					showProvisionError(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void showProvisionError(final Context context){

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which){
				// Only the neutral Ok button is handled. It finishes a LoginActivity context and
				// then dismisses the dialog.
				case AlertDialog.BUTTON_NEUTRAL:
					if(context instanceof LoginActivity)
						((Activity)context).finish();
					dialog.dismiss();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Drm failed!")
		.setMessage("Dear user, DRM provision failed.")
		.setNeutralButton("Ok", listener);
		builder.show();

	}
}
