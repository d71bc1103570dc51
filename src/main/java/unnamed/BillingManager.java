/*
 * Singleton that gates clip playback and downloads behind the user's subscription and runs the
 * billing requests to the server. Each play or download entry point stores the context, clip and
 * resume flags in shared fields. Free clips and unexpired users go straight to the player or to
 * the download callback; otherwise fetchBillingPackages loads the packages and opens the subscribe
 * page. purchasePackage looks up the phone number for carrier packages and then calls
 * subscribeToPackage, which either opens a confirmation web page, answered later through
 * confirmPayment, or saves the new billing fields to the user record. showMessage reports each
 * outcome, and its OK button resumes the pending play or download; isBusy keeps a second guarded
 * flow from starting while one is running.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.BillingPackageErrorActivity;
import com.obbeno.primeapp.activities.CGPageActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.BillingPackages;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.MSISDN;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import unnamed.Dialog2.DialogBuilder;
import unnamed.Dialog2.DialogCallback;
import unnamed.DialogTheme.Alignment;

/**
 * Drives the billing flows: package lookup, subscription, confirmation,
 * coupon verification and unsubscription.
 */
public class BillingManager {
	/**
	 * Tag passed to every DebugLog call in this class.
	 */
	private static final String logTag = BillingManager.class.getSimpleName();

	/**
	 * Singleton instance
	 */
	private static BillingManager instance = null;

	/**
	 * Last parsed package list, returned by getBillingPackages; it is replaced by every parsed
	 * fetch response, including responses whose status is not success.
	 */
	private BillingPackages billingPackages;
	/**
	 * Set together with selectedPackage by openConfirmation and read by confirmPayment to build
	 * the report parameters, so openConfirmation must run before confirmPayment.
	 */
	private BillingSubscribe subscribeResponse;
	private Container recommendations;
	/**
	 * Shared listener that receives code 0 after a subscription, a confirmation or an unsubscribe,
	 * and from notifyListener and sendEmptyResult; each entry point overwrites it.
	 */
	private ResultListener callback;
	/**
	 * Used for every dialog and activity this class starts. Entry points replace it and reset
	 * clears it, so a flow must set it again before showing anything.
	 */
	private Context context;
	private HomeActivity homeActivity;
	private Clip clip;
	/**
	 * Guard checked by the play, resume, download and unsubscribe entry points; a request made
	 * while it is set is dropped without notice.
	 */
	private boolean isBusy = false;
	private BillingPackage selectedPackage;

	/**
	 * The deferred message fields are filled only when showMessage hands off to DRM provisioning,
	 * and retryMessage replays them.
	 */
	private String pendingTitle;
	private String pendingMessage;
	private boolean pendingShowMessage;
	/**
	 * Receives code 3 with "download video" once the download may proceed.
	 */
	private ResultListener downloadCallback;
	/**
	 * Selects the VideoActivity path with a local URL or URL list in launchPlayer instead of the
	 * VideoNewActivity path; launchPlayer clears it once used.
	 */
	private boolean playPending = false;

	private String videoUrl;
	private Dialog2 dialog;
	private int processType;
	private boolean isEpisodic;

	/**
	 * Only playWithSearch and playWithFavorite set these flags, so their values carry over into
	 * later plays and are added to every player intent.
	 */
	private  boolean isSearched = false;
	private  boolean isAddToFavorite = false;
	private String searchKey;
	/**
	 * Playlist state that launchPlayer uses when the clip field is null.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	private ArrayList<Clip> clipList = new ArrayList<Clip>();
	private int currentIndex = 0;
	/**
	 * Reset after a successful subscription or coupon and after a confirmation that is not silent.
	 */
	private PagerController session = PagerController.getInstance();
	private String pageId = "";
	private SubscribePageActivity subscribePage;

	/**
	 * Records what to resume after billing succeeds: awaitingSubscribe starts the player,
	 * awaitingDownload fires downloadCallback.
	 */
	private boolean awaitingSubscribe = false;
	private boolean awaitingDownload = false;
	private final int defaultMode = 1;

	
	/**
	 * Starts with the application's base context so dialogs have a context before any entry point
	 * supplies one.
	 */
	private BillingManager() {
		context = ObbenoPrime.getInstance().getBaseContext();
	}

	/**
	 * @return singleton instance
	 */
	public static BillingManager getInstance() {
		// Creates the instance lazily. The second check inside the lock stops a thread that waited
		// for the lock from building another instance.
		if (instance == null) {
			synchronized (BillingManager.class) {
				if (instance == null)
					instance = new BillingManager();
			}
		}
		return instance;
	}
	
	/**
	 * Sends code 0 with an empty message to the shared listener; does nothing when no listener is
	 * set.
	 */
	public void sendEmptyResult()
	{
		if (callback!=null)
			callback.onResult(0, "");
	}
	

	/**
	 * The search flags are stored before playClip so they reach the player intent's extras.
	 */
	public void playWithSearch(Context context, boolean isSearched, String searchKey, Clip clip, boolean episodic,
			Container info, String pageId, ResultListener callback) {
		this.isSearched =  isSearched;
		this.searchKey =  searchKey;
		 playClip(context, clip, episodic, info, pageId, callback);
	}

	/**
	 * Stores the favorite flag, which then goes into the player extras through playClip.
	 */
	public void playWithFavorite(Context context, boolean isAddToFavorite, Clip clip, boolean episodic, Container info,
			String pageId, ResultListener callback) {
		this.isAddToFavorite =  isAddToFavorite;
		playClip(context, clip, episodic, info, pageId, callback);
	}

	/**
	 * play requested clip if user has valid subscription, otherwise the
	 * subscribe flow is started. The result listener is kept only for
	 * episodic clips.
	 * 
	 * @param context
	 * @param clip
	 * @param callback
	 */
	public void playClip(Context context, Clip clip, boolean episodic, Container info, String pageId,
			ResultListener callback) {
		// All state is stored before the paid check, because the later billing callbacks and
		// launchPlayer read it from the fields, not from parameters.
		this.callback = callback;
		awaitingSubscribe = false;
		awaitingDownload = false;
		this.context = context;
		this.clip = clip;
		this.recommendations = info;
		this.isEpisodic = episodic;
		this.pageId = pageId;
		// A non-episodic play drops the listener, so a later subscription or confirmation sends it
		// nothing.
		if (!episodic) {
			this.callback = null;
		}
		User user = ObbenoPrime.getInstance().getCurrentUser();

		// Paid is compared as text: only "false" in any letter case counts as free, and every
		// other value goes through the subscription check.
		if (clip.getPaid().equalsIgnoreCase("false")) {
			try {
			// Any exception while starting a free clip is printed and swallowed.
			launchPlayer();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (user.isExpired()) {
				// When another flow holds isBusy, the request is ignored and the user sees
				// nothing.
				if (!isBusy) {
					isBusy = true;
					awaitingSubscribe = true;
					fetchBillingPackages();
				}
			} else
				launchPlayer();
		}
	}
	
	/**
	 * play requested clip if user has valid subscription, otherwise the
	 * subscribe flow is started
	 * 
	 * @param context
	 * @param clip
	 */
	public void playClipWithoutCallback(Context context, Clip clip, boolean episodic, Container info, String pageId) {
		// Same decision as playClip, but no listener is kept whether or not the clip is episodic.
		this.callback = null;
		awaitingSubscribe = false;
		awaitingDownload = false;
		this.context = context;
		this.clip = clip;
		this.recommendations = info;
		this.isEpisodic = episodic;
		this.pageId = pageId;
		
		User user = ObbenoPrime.getInstance().getCurrentUser();
		if (clip.getPaid().equalsIgnoreCase("false")) {
			try {
				launchPlayer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (user.isExpired()) {
				if (!isBusy) {
					isBusy = true;
					awaitingSubscribe = true;
					fetchBillingPackages();
				}
			} else
				launchPlayer();
		}
	}

	/**
	 * lets the download go ahead through the callback if the clip is free or
	 * the user is subscribed, otherwise starts the subscription flow
	 *  
	 * @param context
	 * @param clip
	 * @param callback
	 */
	public void playOrDownload(Context context, Clip clip, ResultListener callback) {
		// Free clips and unexpired users get code 3 at once, so callback must not be null on those
		// paths. For an expired user, code 3 arrives only after the success message's OK button
		// calls deliverDownload.
		downloadCallback = callback;
		this.context = context;
		awaitingSubscribe = false;
		awaitingDownload = false;
		this.clip = clip;
		if (clip.getPaid().equalsIgnoreCase("false")) {
			downloadCallback.onResult(3, "download video");
		} else {

			User user = ObbenoPrime.getInstance().getCurrentUser();
			if (user.isExpired()) {
				if (!isBusy) {
					isBusy = true;
					awaitingDownload = true;
					fetchBillingPackages();
				}
			} else {
				downloadCallback.onResult(3, "download video");
			}
		}
	}

	/**
	 * Clearing the clip and recommendations, and leaving awaitingSubscribe false, means a
	 * successful subscription here opens no player; it only notifies the listener.
	 */
	public void resumePlayback(Context context, ResultListener callback) {
		if (!isBusy) {
			this.context = context;
			awaitingSubscribe = false;
			this.clip = null;
			this.recommendations = null;
			isBusy = true;
			this.callback = callback;
			fetchBillingPackages();
		}
	}

	/**
	 * Leaves the listeners and the awaiting flags unchanged; it clears only the busy guard, the
	 * context and the clip data.
	 */
	public void reset() {
		isBusy = false;
		context = null;
		clip = null;
		recommendations = null;
	}

	/**
	 * Marks the app offline, then for a "vmx" DRM clip outside demo mode marks it online and
	 * provisions again. Otherwise it resumes whichever play or download was waiting.
	 */
	public void resumePending() {
		ObbenoPrime.getInstance().setOnline(false);
		if (clip != null && (!StringUtils.isEmpty(clip.getDrm())) && "vmx".equalsIgnoreCase(clip.getDrm()) && (!ObbenoPrime.getInstance().isDemoMode())) {
			ObbenoPrime.getInstance().setOnline(true);
			DrmProvisioner.getInstance().provision(context);
		} else {
			if (awaitingSubscribe) {
				launchPlayer();
			} else if (awaitingDownload) {
				deliverDownload();
			}
		}
	}

	/**
	 * A "vmx" DRM clip outside demo mode starts DRM provisioning instead of a player. The awaiting
	 * flags stay set on that branch, so resumePending or playNow can continue the flow later.
	 */
	private void launchPlayer() {
		if (clip != null && (!StringUtils.isEmpty(clip.getDrm())) && "vmx".equalsIgnoreCase(clip.getDrm()) && (!ObbenoPrime.getInstance().isDemoMode())) {
			DrmProvisioner.getInstance().provision(context);
		} else {
			awaitingSubscribe = false;
			awaitingDownload = false;
			// A pending local play needs a context. When none is set, both pending play and
			// streaming are skipped, and playPending stays true for a later call.
			if (playPending && context != null) {
				playPending = false;
				Intent playIntent = new Intent(context, VideoActivity.class);
				// The list extras are used only when the clip field is null. For example, playList
				// with three URLs and currentIndex 1 sends all three URLs, index 1 and
				// clipList.get(1); currentIndex must be a valid index into clipList.
				if (clip != null) {
					playIntent.putExtra("video_url", videoUrl);
					playIntent.putExtra("clip_title", clip.getTitle());
					playIntent.putExtra("clip", clip);
				} else {
					playIntent.putStringArrayListExtra("video_url", urlList);
					playIntent.putExtra("current_index", currentIndex);
					playIntent.putExtra("clip_list", clipList);
					playIntent.putExtra("Play_all", false);
					playIntent.putExtra("multiple_videos", true);
					playIntent.putExtra("clip", clipList.get(currentIndex));
				}
				playIntent.putExtra("is_searched", isSearched);
				playIntent.putExtra("search_key", searchKey);
				playIntent.putExtra("pageid", pageId);
				playIntent.putExtra("lock_landscape", true);
				playIntent.putExtra("is_addtofavorite", isAddToFavorite);
				context.startActivity(playIntent);
			} else {
				// Streaming needs context, recommendations and clip all set. After resumePlayback
				// or unsubscribe clears two of them, nothing is opened.
				if (context != null && recommendations != null && clip != null) {
					ObbenoUtils.pauseMusic();
					Intent intent = new Intent(context, VideoNewActivity.class);
					// CLEAR_TOP brings back an existing player activity instead of stacking a new
					// one on top of it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putSerializable("clip", clip);
					bundle.putSerializable("recommendations", recommendations);
					bundle.putBoolean("isEpisodic", isEpisodic);
					bundle.putString("pageid", pageId);
					bundle.putString("search_key", searchKey);
					bundle.putBoolean("is_searched", isSearched);
					bundle.putBoolean("is_addtofavorite", isAddToFavorite);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}

		}
	}

	/**
	 * Clears both flags before firing, so a later OK in a success message does not deliver the
	 * download a second time.
	 */
	private void deliverDownload() {
		awaitingSubscribe = false;
		awaitingDownload = false;
		if (downloadCallback != null)
			downloadCallback.onResult(3, "download video");
	}


	/**
	 * shows a non-cancelable processing dialog for background requests to the
	 * server; an instance of Dialog2 is used for display purpose
	 * 
	 * @param title
	 *            dialog title (can be null)
	 * @param message
	 *            progress message
	 * @param description
	 *            optional description passed to the dialog builder
	 * @param preheader
	 *            optional subtitle
	 */

	public void showDialog(final String title, final String message, final String description, final String preheader) {
		// Always uses progress style 1 and a dialog that cannot be cancelled.
		showProgressDialog(title, message, description, preheader, 1, false);
	}
	
	/**
	 * Any open progress dialog is dismissed first, so the dialog field refers to a single progress
	 * dialog at a time.
	 */
	private void showProgressDialog(final String title, final String progressMessage, final String description, final String preHeader, int styleSelection,
			boolean cancelable) {
		try {
			if (null != dialog && dialog.isShowing())
				dialog.dismiss();

			// A null description or title becomes an empty string before it reaches the builder.
			String msg = description == null ? "" : description;
			String mTitle = title == null ? "" : title;

			DialogBuilder dialogBuilder = new DialogBuilder(context, mTitle, msg);
			dialogBuilder.setHeaderVisible(true);
			dialogBuilder.setTextAlignment(Alignment.LEFT);
			dialogBuilder.setTitleColor(context.getResources().getColor(R.color.obbeno_base_color_dark));

			if (preHeader != null)
				dialogBuilder.setSubtitle(preHeader);

			this.processType = styleSelection;
			dialog = dialogBuilder.build();
			// set the process screen view
			View view = LayoutInflater.from(context).inflate(R.layout.layout_billing_dialog, null);
			dialog.setContentView(view);
			// Cancel on touch outside
			dialog.setCanceledOnTouchOutside(false);
			// Cancel on hardware back button click
			dialog.setCancelable(cancelable);
			dialog.setCallback(dialogListener);
			// The dialog is shown before its views are looked up, so findViewById runs on the
			// attached layout.
			if (!dialog.isShowing()) {
				dialog.show();
			}

			// show the relevant view
			switch (styleSelection) {
			case 1:
				ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.billingProgressBar);
				progressBar.setVisibility(View.VISIBLE);
				TextView progressTextView = (TextView) dialog.findViewById(R.id.billingProgressText);
				progressTextView.setText(progressMessage);
				progressTextView.setGravity(Gravity.CENTER);
				progressTextView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebugTag(logTag, "showProcess " + e.getMessage());
		}
	}

	/**
	 * callback for dialog buttons
	 */
	private DialogCallback dialogListener = new DialogCallback() {

		@Override
		public boolean onPositiveClick() {
			return false;
		}

		@Override
		public boolean onNegativeClick() {
			return false;
		}
	};

	/**
	 * Closes only the progress dialog; a message dialog in userMessageDialog is not touched.
	 */
	private void dismissProgress() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	/**
	 * @return the billingPackages
	 */
	public BillingPackages getBillingPackages() {
		return billingPackages;
	}

	/**
	 * Always fetches packages: it does not check or set isBusy. The local path is download dir +
	 * clip id + ".3gp", so a dir "/d/" and id "42" give "/d/42.3gp". playAfterActivation decides
	 * whether the OK button later starts playback.
	 */
	public void startBillingFlow(Context context, Clip clip, Container video, String pageId, boolean playAfterActivation) {
		this.clip = clip;
		this.recommendations = video;
		this.pageId = pageId;
		this.awaitingSubscribe = playAfterActivation;
		this.awaitingDownload = false;
		this.context = context;
		videoUrl = DownloadManager.getInstance().getClipStore().getDownloadDir() + clip.getId() + ".3gp";
		// Only a SUCCESSFUL download sends playback to the local file through VideoActivity; in
		// every other state the streaming path is used.
		if (DownloadManager.getInstance().getStatus(clip) == DownloadState.SUCCESSFUL)
			playPending = true;
		fetchBillingPackages();
	}

	/**
	 * Success either opens the package error page or the subscribe page. isBusy is cleared on the
	 * subscribe-page path and on failures, but not when the error page opens.
	 */
	private void fetchBillingPackages() {
		showProgressDialog("Loading..", "Fetching Info..", null, null, 1, false);

		BillingPackagesRequest request = new BillingPackagesRequest();

		request.requestPackages(request.buildRequestParams(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// The response bytes are decoded with the platform charset and parsed as XML with
				// Simple's Persister.
				Serializer serializer = new Persister();
				String res = new String(arg2);
				try {
					billingPackages = serializer.read(BillingPackages.class, res);
					// A missing status makes this throw, which lands in the catch and shows the
					// parse failure message.
					if (billingPackages.getStatus().equalsIgnoreCase("success")) {
						DebugLog.logWarningTag(logTag,"__billing package found "+res);
						// A redirect address starting with "http" opens the error page with that
						// URL. A title that is null or the text "null" becomes "Error".
						if (billingPackages.getRedirectPage() != null
								&& (billingPackages.getRedirectPage().startsWith("http"))) {
							// The context is cast to Activity. A non-activity context throws here,
							// and the catch below reports it.
							Intent intent = new Intent((Activity) context, BillingPackageErrorActivity.class);
							intent.putExtra("URL", billingPackages.getRedirectPage());
							if (billingPackages.getRedirectTitle() != null
									&& (!"null".equals(billingPackages.getRedirectTitle()))) {
								intent.putExtra("TITLE", billingPackages.getRedirectTitle());
							} else {
								intent.putExtra("TITLE", "Error");
							}
							context.startActivity(intent);
						} else {
							isBusy = false;
							Intent intent = new Intent(context, SubscribePageActivity.class);
							// NEW_TASK lets the subscribe page open when the stored context is not
							// an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putSerializable("clip", clip);
							bundle.putSerializable("recommendations", recommendations);
							bundle.putSerializable("pageid", pageId);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
						dismissProgress();
					} else {
						dismissProgress();

						showMessage("Oops!",
                                "failed to fetch billing info", false);
						isBusy = false;
					}

				} catch (Exception e) {
					dismissProgress();
					DebugLog.logWarningTagWithError(logTag, "failed to parse model", e);
					showMessage("Oops!", "failed to fetch billing info.", false);
					isBusy = false;
				}

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				dismissProgress();
				DebugLog.logWarningTagWithError(logTag, arg3.getLocalizedMessage(), arg3);
				showMessage("Oops!", "Fail, Connectivity error", false);
				isBusy = false;
			}
		});

	}

	/**
	 * purchase given package
	 * 
	 * @param billingPackage
	 */
	public void purchasePackage(BillingPackage billingPackage) {
		// Only "carrier" gateway packages go on to a request. Any other gateway just closes the
		// progress dialog and clears isBusy without a message.
		showProgressDialog("Loading..", "Collecting Data..", null, null, 1, false);

		if ("carrier".equalsIgnoreCase(billingPackage.getGateway())) {
			// The phone number lookup URL must be non-null, not the text "null", and not empty;
			// otherwise the user sees the out-of-sync message.
			if (billingPackage.getMsisdnUrl() != null && (!"null".equals(billingPackage.getMsisdnUrl()))
					&& billingPackage.getMsisdnUrl().length() > 0) {
				
				// The package's request headers string is sent as the body of the lookup request.
				String body = billingPackage.getReqHeaders();
				
				final ParamUrlHandler paramUrlHandler = new ParamUrlHandler();
				paramUrlHandler.fetchWithParams(billingPackage.getMsisdnUrl(), body, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String responseString = new String(response);
						Serializer serializer = new Persister();
						DebugLog.logWarningTag(logTag,"onSuccess:contentLength:"+responseString.length()+" response:"+responseString);
						try {
							MSISDN msisdnInfo = serializer.read(MSISDN.class, responseString);
							// The status code is compared as text against "200". Any other code,
							// or a parse error, shows a failure message and clears isBusy.
							if (msisdnInfo.getStatus().getCode().equalsIgnoreCase("200")) {
								String msisdnNum = msisdnInfo.getMsisdn();
								// The number is written into the package, so subscribeToPackage
								// sends it and the saved user record picks it up.
								billingPackage.setMsisdn(msisdnNum);
								showProgressDialog("Processing", "Info found..", null, null, 1,
										false);
								subscribeToPackage(billingPackage);
							} else {
								dismissProgress();
								isBusy = false;
								showMessage("Oops!", "Failed to get data from server", false);
							}
						} catch (Exception e) {
							dismissProgress();
							e.printStackTrace();
							isBusy = false;
							showMessage("Oops!", "Failed to get data from server.", false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
						dismissProgress();
						// A failed request may carry no body, so the log line prints null in that
						// case.
						if (response != null){
							String responseString = new String(response);
							DebugLog.logWarningTagWithError(logTag,"onFailure:statusCode:"+statusCode+ " response:"+responseString, throwable);
						}
						else{
							DebugLog.logWarningTagWithError(logTag,"onFailure:statusCode:"+statusCode+ " response:"+null, throwable);
						}
						showMessage("Oops!", "Failed to get data from server..", false);
						isBusy = false;
					}
				});
			} else {
				dismissProgress();
				showMessage("Oops!", "Failed, client server out of sync.", false);
				isBusy = false;
			}
		} else {
			dismissProgress();
			isBusy = false;
		}
	}

	/**
	 * Subscribes using the current clip field along with the package and user. isBusy is cleared
	 * at the end of every outcome.
	 */
	private void subscribeToPackage(final BillingPackage billingPackage) {
		showProgressDialog("Loading..", "Redirecting to billing server..", null, null, 1, false);
		
		BillingSubscribeHandler subscribeHandler = new BillingSubscribeHandler();

		subscribeHandler.subscribe(subscribeHandler.subscribeParams(billingPackage, ObbenoPrime.getInstance()
				.getCurrentUser(), clip), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				Serializer serializer = new Persister();
				String res = new String(arg2);
				try {
					BillingSubscribe subscribe = serializer.read(BillingSubscribe.class, res);
					if (subscribe.getStatus().equalsIgnoreCase("success")) {
						// A non-empty redirect means the gateway needs a confirmation page. The
						// flow continues in confirmPayment, and no user fields are changed here.
						if (subscribe.getRedirect() != null && subscribe.getRedirect().length() > 0) {
							// launch another web page for subscription
							dismissProgress();
							openConfirmation(billingPackage, subscribe);
						} else if (subscribe.getExpiry() != null) {
							DebugLog.logWarningTag(logTag,"subscribe req success ");
							User user = ObbenoPrime.getInstance().getCurrentUser();
							user.setBillingPackageid(billingPackage.getId());
							user.setBillingMsisdn(billingPackage.getMsisdn());
							user.setBillingCarrierid(billingPackage.getCarrierid());
							user.setBillingStatus(subscribe.getBstatus());
							user.setBillingExpiry(subscribe.getExpiry());
							user.setUserStatusInfo(subscribe.getStatusInfo());

							// The gateway and partner fields are kept unless the response gives a
							// real value; for the gateway, a null or the text "null" does not
							// count as a value.
							if (subscribe.getBillingGateway() != null && !"null".equals(subscribe.getBillingGateway())) {
								user.setBillingGateway(subscribe.getBillingGateway());
							}
							
							if (!StringUtils.isEmpty(subscribe.getBillingPartner())) {
								user.setBillingPartner(subscribe.getBillingPartner());
							}
							
							// If the database write throws SQLException, setCurrentUser is skipped
							// and the flow goes on to the messages.
							try {
								DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
								ObbenoPrime.getInstance().setCurrentUser(user);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							
							dismissProgress();
							// Expiry is checked after the update. subscribed is true only for an
							// unexpired user, so only then does OK resume a play or download.
							if (user.isExpired()) {
								String msg = subscribe.getMessage() != null ? subscribe.getMessage()
										: "Something went wrong, please try again";
								showMessage("Information", msg, false);
							} else {
								String msg = subscribe.getMessage() != null ? subscribe.getMessage()
										: "Subscribe Done, Starting Playback";
								showMessage("Information", msg, true);
							}
							// keep polling the billing status while activation or deactivation is pending
							if ("ACT_INIT".equals("" + subscribe.getBstatus())
									|| "DCT_INIT".equals("" + subscribe.getBstatus())) {
								BillingStatusPoller.getInstance().startPolling(context, 3, billingPackage);
							}
							if (callback != null)
								callback.onResult(0, "");
							session.reset();
						} else {
							dismissProgress();
							String msg = subscribe.getMessage() != null ? subscribe.getMessage() : "Failed to subscribe";
							showMessage("Oops!", msg, false);
						}
					} else {
						dismissProgress();
						showMessage("Failed", "Failed to subscribe.", false);
					}
				} catch (Exception e) {
					dismissProgress();
					showMessage("Oops!", "Failed in subscription process", false);
					DebugLog.logWarningTagWithError(logTag, "failed to parse model " + e.getLocalizedMessage(), e);
				}
				// Runs after every outcome of the response, including the redirect path where
				// openConfirmation has already cleared the flag.
				isBusy = false;
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				dismissProgress();
				DebugLog.logWarningTagWithError(logTag,"",arg3);
				showMessage("Oops!", "Failed in subscription process.", false);
				isBusy = false;
			}
		});
	}

    /**
     * @param isBusy the isBusy to set
     */
    public void setBusy(boolean isBusy) {
        // Lets outside code release or take the guard that the entry points check.
        this.isBusy = isBusy;
    }

    /**
     * Holds the most recent message dialog; a new message replaces the reference without
     * dismissing the old one.
     */
    Dialog2 userMessageDialog;
	/**
	 * A successful result first records the purchase and adds "user-subscribed" to the push tags.
	 * Errors from both steps are swallowed, so the message is always attempted.
	 */
	public void showMessage(String title, String message, final boolean subscribed) {
		
		if (subscribed) {
			try {
				ObbenoUtils.trackAppsFlyerPurchase(context);				
			} catch (Exception appsFlyerException) {
				appsFlyerException.printStackTrace();
			}
			
			try {
				Set<String> tagsSet = new HashSet<String>();
				// The empty HashSet is replaced by the push manager's own tag set, which is then
				// extended and written back.
				tagsSet = UAirship.shared().getPushManager().getTags();
				tagsSet.add("user-subscribed");
				UAirship.shared().getPushManager().setTags(tagsSet);
			} catch (Exception e) {
			}
		}

		// Authentication is cleared on every call and set again only on the DRM branch below.
		ObbenoPrime.getInstance().setAuthenticated(false);

		// For a "vmx" DRM clip outside demo mode, a success message is not shown yet. It is stored
		// for retryMessage and DRM provisioning starts instead.
		if (clip != null && (!StringUtils.isEmpty(clip.getDrm())) && "vmx".equalsIgnoreCase(clip.getDrm()) && (!ObbenoPrime.getInstance().isDemoMode()) && subscribed) {
			pendingTitle = title;
			pendingMessage = message;
			pendingShowMessage = subscribed;
			
			ObbenoPrime.getInstance().setAuthenticated(true);
			DrmProvisioner.getInstance().provision(context);
		} else {
			try {
				DialogBuilder dialogBuilder = new DialogBuilder(context, title,  "ok");
				dialogBuilder.setHeaderVisible(true);
				dialogBuilder.setTextAlignment(Alignment.LEFT);
				dialogBuilder.setTitleColor(context.getResources().getColor(R.color.obbeno_base_color_dark));
				userMessageDialog = dialogBuilder.build();
			    View view = LayoutInflater.from(context).inflate(R.layout.layout_user_message, null);
			    userMessageDialog.setContentView(view);
				// Cancel on touch outside
				userMessageDialog.setCanceledOnTouchOutside(false);
				// Cancel on hardware back button click
				userMessageDialog.setCancelable(true);
				userMessageDialog.setCallback(new DialogCallback() {
					
					@Override
					public boolean onPositiveClick() {
						// OK resumes only on success, and a pending play wins over a pending
						// download when both flags are set.
						if (subscribed && awaitingSubscribe) {
							launchPlayer();
						} else if (subscribed && awaitingDownload) {
							deliverDownload();
						}
						dismissProgress();						
						return true;
					}

					@Override
					public boolean onNegativeClick() {
						// Cancel only closes the progress dialog. The awaiting flags stay set, so
						// a later success message or resumePending can still resume.
						dismissProgress();
						return true;
					}
				});
				if (!userMessageDialog.isShowing()) {
					userMessageDialog.show();
				}
			    TextView messageBox = (TextView) userMessageDialog.findViewById(R.id.userMessageText);
			    // The text is set after show. If the layout has no message view, the dialog shows
			    // only its title.
			    if (messageBox != null)
			    	messageBox.setText(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Keeps the chosen package and the subscribe response for confirmPayment, and clears isBusy
	 * because the flow now waits on the web page.
	 */
	private void openConfirmation(BillingPackage bp, BillingSubscribe subscribe) {
		isBusy = false;

		selectedPackage = bp;
		subscribeResponse = subscribe;

		Intent intent = new Intent((Activity) context, CGPageActivity.class);
		intent.putExtra("URL", subscribe.getRedirect());
		intent.putExtra("TITLE", "Confirmation Page");
		context.startActivity(intent);
	}

	/**
	 * Reports the confirmation from the gateway page and updates the user's
	 * billing state
	 * 
	 * @param redrectParam
	 *            query parameter from common gateway page
	 * @param silent
	 *            if true, no message is shown to the user and the session is
	 *            not reset
	 */
	public void confirmPayment(String redrectParam, final boolean silent) {
		// The report uses selectedPackage and subscribeResponse from the last openConfirmation.
		// The response status is not read: expiry and status are copied from whatever parses.
		BillingReportHandler reportHandler = new BillingReportHandler();
		
		reportHandler.report(reportHandler.reportParams(redrectParam, selectedPackage, subscribeResponse), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				Serializer serializer = new Persister();
				String res = new String(arg2);
				BillingSubscribe subscribe;
				try {
					subscribe = serializer.read(BillingSubscribe.class, res);
					
					User user = ObbenoPrime.getInstance().getCurrentUser();
					// Expiry is copied as received, even when null; the status fields sit in their
					// own try, so failures there do not stop the save.
					user.setBillingExpiry(subscribe.getExpiry());
					try {
						user.setBillingStatus(subscribe.getBstatus());
						user.setUserStatusInfo(subscribe.getStatusInfo());
					} catch (Exception e) {
						// status fields are optional
					}
					
					try {
						DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
						ObbenoPrime.getInstance().setCurrentUser(user);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// A silent confirmation leaves the pager session alone. The listener below is
					// still notified even when silent.
					if (!silent)
						session.reset();
					
					if (callback != null)
						callback.onResult(0, "");
					
					String msg = subscribe.getMessage();

					dismissProgress();
					// The message falls back to a default only when the server sends none.
					// subscribed follows the expiry check after the update.
					if (user.isExpired()) {
						if (msg == null)
							msg = "your package is expired";
						
						if (subscribe.getMessage() != null)
							msg = subscribe.getMessage();
						if (!silent)
							showMessage("Hey!", msg, false);
					} else {
						if (msg == null)
							msg = "Billing successful continue playback";
						if (!silent)
							showMessage("Hey!", msg, true);
					}

				} catch (Exception e) {
					dismissProgress();
					DebugLog.logWarningTagWithError(logTag, "failed to report", e);
					dismissProgress();
					return;
				}
				// Polling is started in its own try, so an error there cannot undo the saved user
				// state.
				try {
					// keep polling the billing status while activation or deactivation is pending
					if ("ACT_INIT".equals("" + subscribe.getBstatus())
							|| "DCT_INIT".equals("" + subscribe.getBstatus())) {
						BillingStatusPoller.getInstance().startPolling(context, 3, selectedPackage);
					}
				} catch (Exception e) {
				}
				dismissProgress();
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				dismissProgress();
				DebugLog.logWarningTagWithError(logTag, "", arg3);
				// A request failure shows a message only when the confirmation is not silent.
				if (!silent)
					showMessage("Oops!", "Error in process.", false);
			}
		});
	}

	/**
	 * remove billing for current user of the device
	 * 
	 * @param result
	 */
	public void unsubscribe(HomeActivity activity, ResultListener result) {
		// Clears the clip and both awaiting flags, so a message from this flow can never start a
		// player or a download.
		if (!isBusy) {
			clip = null;
			recommendations = null;
			awaitingSubscribe = false;
			awaitingDownload = false;
			isBusy = true;
			// With an activity, its base context is used; without one, the application context is
			// used, and homeActivity stays null so no activity message is shown.
			if (activity != null)
				context = activity.getBaseContext();
			else
				context = ObbenoPrime.getInstance().getApplicationContext();
			homeActivity = activity;
			callback = result;
			requestUnsubscribe(activity);
		}
	}

	private void requestUnsubscribe(HomeActivity activity) {
		BillingUnsubscribeHandler unsubscribeHandler = new BillingUnsubscribeHandler();

		// A non-success status is ignored: no message and no listener call, only isBusy is
		// cleared.
		unsubscribeHandler.unsubscribe(unsubscribeHandler.unsubscribeParams(ObbenoPrime.getInstance().getCurrentUser()), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				Serializer serializer = new Persister();
				String res = new String(arg2);
				try {
					BillingSubscribe subscribe = serializer.read(BillingSubscribe.class, res);
					if (subscribe.getStatus().equalsIgnoreCase("success")) {
						User user = ObbenoPrime.getInstance().getCurrentUser();
						// Each field changes only when the response carries it, so a partial
						// response keeps the user's other values.
						if (subscribe.getExpiry() != null) {
							try {
								user.setBillingExpiry(subscribe.getExpiry());
							} catch (Exception e) {
								// expiry is optional
							}
						}
						if (subscribe.getBstatus() != null) 
						    user.setBillingStatus(subscribe.getBstatus());
						if (subscribe.getStatusInfo() != null)
						    user.setUserStatusInfo(subscribe.getStatusInfo());

						if (subscribe.getBillingGateway() != null && !"null".equals(subscribe.getBillingGateway())) {
							user.setBillingGateway(subscribe.getBillingGateway());
						}
						
						if (!StringUtils.isEmpty(subscribe.getBillingPartner())) {
							user.setBillingPartner(subscribe.getBillingPartner());
						}
						
						// This write is not wrapped on its own. A SQLException reaches the outer
						// catch and is reported as a server failure even though the fields were
						// already set.
						DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
						ObbenoPrime.getInstance().setCurrentUser(user);

						String msg;
						if (subscribe.getMessage() != null)
							msg = subscribe.getMessage();
						else
							msg = "Un-subscribe Done, problem in fetching Server Message";
						
						if (homeActivity != null)
							homeActivity.showMessage(msg);
						// The listener gets code 0 on success and on failure alike; only the
						// message text tells the two apart.
						if (callback != null)
							callback.onResult(0, msg);
					}
				} catch (Exception e) {
					if (callback != null)
						callback.onResult(0, "Un-subscribe failed from server.");
					DebugLog.logWarningTagWithError(logTag, "failed to parse model", e);
					if (homeActivity != null)
						homeActivity.showMessage("Un-subscribe failed from server.");
				}
				isBusy = false;
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				DebugLog.logWarningTagWithError(logTag, "", arg3);
				if (callback != null)
					callback.onResult(0, "Un-subscribe failed, Server Error, try again later.");
				if (homeActivity != null)
					homeActivity.showMessage("Un-subscribe failed, Server Error, try again later.");
				isBusy = false;
			}
		});
	}

	/**
	 * Same call as sendEmptyResult: code 0 with an empty message to the shared listener.
	 */
	public void notifyListener() {
		if (callback != null)
			callback.onResult(0, "");
	}

	/**
	 * A null or empty coupon does nothing. This method neither checks nor sets isBusy but clears
	 * it when the response arrives.
	 */
	public void verifyToken(String coupon) {
		if (!StringUtils.isEmpty(coupon)) {
			// Falls back to the application context so the progress dialog and messages have a
			// context after reset.
			if (context == null) {
				context = ObbenoPrime.getInstance().getApplicationContext();
			}
			
			showProgressDialog("Loading..", "Processing..", null, null, 1, false);
			
			CouponVerifier verifier = new CouponVerifier();
			
			verifier.verifyCoupon(verifier.couponParams(coupon), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					Serializer serializer = new Persister();
					String res = new String(arg2);
					DebugLog.logWarningTag(logTag,"doTokenVerification res "+res);
					try {
						BillingSubscribe subscribe = serializer.read(BillingSubscribe.class, res);
						if (subscribe.getStatus().equalsIgnoreCase("success")) {
							// A success with an expiry updates the user like a direct
							// subscription, but no package, number or carrier fields are set.
							if (subscribe.getExpiry() != null) {
								DebugLog.logWarningTag(logTag,"doTokenVerification req success ");
								User user = ObbenoPrime.getInstance().getCurrentUser();
								user.setBillingStatus(subscribe.getBstatus());
								user.setBillingExpiry(subscribe.getExpiry());
								user.setUserStatusInfo(subscribe.getStatusInfo());
								
								if (subscribe.getBillingGateway() != null && !"null".equals(subscribe.getBillingGateway())) {
									user.setBillingGateway(subscribe.getBillingGateway());
								}
								
								if (!StringUtils.isEmpty(subscribe.getBillingPartner())) {
									user.setBillingPartner(subscribe.getBillingPartner());
								}
								
								try {
									DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
									ObbenoPrime.getInstance().setCurrentUser(user);
								} catch (SQLException e) {
									e.printStackTrace();
								}

								// subscribed, and so any resume on OK, depends on the expiry check
								// after the update.
								if (user.isExpired()) {
									String msg = subscribe.getMessage() != null ? subscribe.getMessage()
											: "Something went wrong, please try again";
									showMessage("Information", msg, false);
								} else {
									String msg = subscribe.getMessage() != null ? subscribe.getMessage()
											: "Subscribe Done, Starting Playback";
									showMessage("Information", msg, true);
								}

								session.reset();
								
							} else {
								String msg = subscribe.getMessage() != null ? subscribe.getMessage() : "Failed to subscribe";
								showMessage("Oops!", msg, false);
							}
						} else {
							dismissProgress();
							showMessage("Failed", "Failed to verify, please confirm the code.", false);
						}
					} catch (Exception e) {
						dismissProgress();
						showMessage("Oops!", "Failed in code verification process", false);
						DebugLog.logWarningTagWithError(logTag, "doTokenVerification failed to parse model " + e.getLocalizedMessage(), e);
					}
					isBusy = false;
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					dismissProgress();
					DebugLog.logWarningTagWithError(logTag,"",arg3);
					showMessage("Oops!", "Failed in verification process.", false);
					isBusy = false;
				}
			});
		}
	}

	/**
	 * plays a downloaded clip after going through the billing packages flow
	 * 
	 * @param clip
	 * @param url
	 * @param pageId
	 */
	public void playDownloadedClip(Context context, Clip clip, String url, String pageId) {
		// Ignored while busy. The local URL and playPending send playback to VideoActivity once
		// billing succeeds and the user taps OK.
		if (!isBusy) {
			isBusy = true;
			this.clip = clip;
			this.pageId = pageId;
			this.context = context;
			this.videoUrl = url;
			// The recommendations field is not changed here; the local play path does not read it.
			awaitingSubscribe = true;
			playPending = true;
			fetchBillingPackages();
		}
	}

	/**
	 * plays the clips in the list after going through the billing packages
	 * flow
	 * 
	 * @param urlList
	 * @param clipList
	 * @param currentIndex
	 * @param playListID
	 */
	public void playList(Context context, ArrayList<String> urlList, ArrayList<Clip> clipList, int currentIndex,
			String playListID) {
		// Stores the list for launchPlayer. The clip field is left as it is, and launchPlayer uses
		// the list extras only when that field is null.
		if (!isBusy) {
			isBusy = true;
			this.pageId = playListID;
			this.context = context;
			this.urlList = urlList;
			this.clipList = clipList;
			this.currentIndex = currentIndex;
			awaitingSubscribe = true;
			playPending = true;
			fetchBillingPackages();
		}
	}

	/**
	 * Runs launchPlayer with the stored state. A "vmx" DRM clip outside demo mode goes to
	 * provisioning again rather than to a player.
	 */
	public void playNow() {
		launchPlayer();
	}

	/**
	 * Replays the deferred message with the same arguments. A DRM clip outside demo mode with a
	 * success flag takes the provisioning branch again instead of opening a dialog.
	 */
	public void retryMessage() {
		showMessage(pendingTitle, pendingMessage, pendingShowMessage);
	}

	/**
	 * Only stores the reference for getSubscribePage; no other method here reads it.
	 */
	public void setSubscribePage(SubscribePageActivity subscribePage) {
		this.subscribePage = subscribePage;
	}

	public SubscribePageActivity getSubscribePage() {
		return subscribePage;
	}
	
}
