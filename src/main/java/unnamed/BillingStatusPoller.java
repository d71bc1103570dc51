/*
 * startPolling sets the package and the retry budget, cancels any pending query and schedules the
 * first one after one interval. Each query first checks that the current user is still pending. A
 * success reply is applied and the next query is scheduled only while the status stays pending. A
 * failed request always schedules the next one. scheduleNext spends one retry per post and stops,
 * with a log, when none are left.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;

import java.sql.SQLException;

import org.apache.http.Header;
import org.simpleframework.xml.core.Persister;

/**
 * Keeps asking the billing server for the user's status while an activation or deactivation is
 * pending (ACT_INIT/DCT_INIT): billing.query.max.retries queries, one every
 * billing.query.retry.intervel.min minutes, each reply applied to the stored user.
 */
public class BillingStatusPoller {
	private static final String logTag = BillingStatusPoller.class.getSimpleName();
	private static BillingStatusPoller instance;

	/**
	 * Main-looper handler, so queries start on the UI thread. Reusing the single query Runnable
	 * lets removeCallbacks cancel the pending post.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BillingPackage billingPackage;
	private int retriesLeft;

	private final Runnable query = new Runnable() {
		@Override
		public void run() {
			sendQuery();
		}
	};

	public static synchronized BillingStatusPoller getInstance() {
		if (instance == null)
			instance = new BillingStatusPoller();
		return instance;
	}

	/**
	 * (Re)starts polling; defaultRetries applies when the config gives no retry count. A poll
	 * already running is replaced.
	 */
	public void startPolling(Context context, int defaultRetries, BillingPackage billingPackage) {
		Configuration config = ObbenoPrime.getInstance().getConfiguration();
		this.billingPackage = billingPackage;
		// A config value of "3" gives three queries. A null or unparsable value falls back to
		// defaultRetries, because parse catches every Exception, including the
		// NullPointerException thrown by trim.
		retriesLeft = parse(config.getBillingQuerryRetries(), defaultRetries);
		// Without this, a second startPolling would leave two interleaved chains of posts.
		handler.removeCallbacks(query);
		scheduleNext();
	}

	private void scheduleNext() {
		if (retriesLeft <= 0) {
			DebugLog.logWarningTag(logTag, "billing status still pending, polling stopped");
			return;
		}
		// Decrements before posting: from 3, three queries are posted, and the fourth call logs
		// and stops.
		retriesLeft--;
		// The interval is re-read on every post. "5" gives 300000 ms, and a bad value gives 1
		// minute. The product is computed as a long.
		long minutes = parse(ObbenoPrime.getInstance().getConfiguration().getBillingQueryRetryInterval(), 1);
		handler.postDelayed(query, minutes * 60 * 1000);
	}

	private static int parse(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static boolean isPending(String status) {
		return "ACT_INIT".equals(status) || "DCT_INIT".equals(status);
	}

	private void sendQuery() {
		User user = ObbenoPrime.getInstance().getCurrentUser();
		// Ends the chain without rescheduling once the user is gone or the status has left
		// ACT_INIT/DCT_INIT.
		if (user == null || !isPending(user.getBillingStatus())) {
			return;
		}
		BillingQueryHandler queryHandler = new BillingQueryHandler();
		queryHandler.query(queryHandler.billingParams(user, billingPackage), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				try {
					BillingSubscribe reply = new Persister().read(BillingSubscribe.class, new String(body));
					// A reply with another status leaves the user unchanged, but the chain
					// continues below while still pending.
					if ("success".equalsIgnoreCase(reply.getStatus())) {
						apply(reply);
					}
				} catch (Exception e) {
					DebugLog.logWarningTagWithError(logTag, "failed to parse billing status", e);
				}
				// Re-reads the user so the status written by apply decides whether to go on.
				User user = ObbenoPrime.getInstance().getCurrentUser();
				if (user != null && isPending(user.getBillingStatus())) {
					scheduleNext();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
				DebugLog.logWarningTagWithError(logTag, "billing status query failed", e);
				// Reschedules whatever the stored status, spending one retry.
				scheduleNext();
			}
		});
	}

	private void apply(BillingSubscribe reply) throws SQLException {
		User user = ObbenoPrime.getInstance().getCurrentUser();
		if (reply.getBstatus() != null)
			user.setBillingStatus(reply.getBstatus());
		if (reply.getExpiry() != null)
			user.setBillingExpiry(reply.getExpiry());
		if (reply.getStatusInfo() != null)
			user.setUserStatusInfo(reply.getStatusInfo());
		// The literal text "null" counts as absent, so it never overwrites the stored gateway.
		if (reply.getBillingGateway() != null && !"null".equals(reply.getBillingGateway()))
			user.setBillingGateway(reply.getBillingGateway());
		if (!StringUtils.isEmpty(reply.getBillingPartner()))
			user.setBillingPartner(reply.getBillingPartner());
		// Saves to the user table first, then publishes the same object as the current user.
		DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
		ObbenoPrime.getInstance().setCurrentUser(user);
	}
}
