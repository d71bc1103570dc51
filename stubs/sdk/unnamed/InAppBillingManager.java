// Stand-in for Google Play in-app billing (the Play Store subscription purchase): answers "not purchased" unless a test's own call set a purchase.
package unnamed;

import android.widget.Toast;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;

/**
 * launchSubscription asks the store for the subscription. Not purchased: the store's
 * "not purchased" notice and nothing else. Purchased (only after {@link #setPurchase}): the
 * purchase is kept under "iabinfo" and reported through ObbenoUtils.reportIabActions, whose
 * server reply decides the user's billing state.
 */
public class InAppBillingManager {
	private static InAppBillingManager instance;
	private String purchase;

	public static synchronized InAppBillingManager getInstance() {
		if (instance == null)
			instance = new InAppBillingManager();
		return instance;
	}

	/** A test's own call: the next purchase succeeds with this sku and order id; null clears it. */
	public void setPurchase(String sku, String orderId) {
		purchase = sku == null ? null : "productId=" + sku + ",orderId=" + orderId;
	}

	public void launchSubscription() {
		if (purchase == null) {
			Toast.makeText(ObbenoPrime.getInstance(), "Play Store: subscription not purchased", Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferenceHelper.putString("iabinfo", "action=purchase,status=purchased," + purchase);
		purchase = null;
		ObbenoUtils.reportIabActions();
	}
}
