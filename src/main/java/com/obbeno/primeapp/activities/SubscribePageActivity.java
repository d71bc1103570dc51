/*
 * Presents the subscription offers from BillingManager as a single-choice list and routes the user
 * into a purchase, a promo-code check or sign-up. onCreate loads the packages and intent extras,
 * then builds the list adapter. The subscribe-now and promo buttons share one click listener,
 * which checks guest status and appliance mode before acting. The selected row index, the
 * purchase-requested flag and the clip/container extras are shared by the list, the purchase
 * branching and the analytics calls. startPurchase picks between a carrier package, an internal
 * confirmation page and in-app subscription from the chosen package's gateway and redirect fields.
 */
package com.obbeno.primeapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.BillingPackages;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.ApplianceManager;
import unnamed.BillingManager;
import unnamed.Dialog2;
import unnamed.DialogTheme;
import unnamed.InAppBillingManager;
import unnamed.StringUtils;
import unnamed.TrackingConstants;
import unnamed.ObbenoUtils;

public class SubscribePageActivity extends BaseActivity {

  /**
   * Runs the delayed purchase from startSessionCounter, and is registered with ObbenoUtils when
   * the internal confirmation page is opened.
   */
  private Handler handler6 = new Handler();

  private Clip clip;
  private Container container;

  /**
   * Position in billingPackages' list chosen by a radio button; it starts at the first package and
   * is read by startPurchase and the row renderer.
   */
  private int selectedPackageIndex = 0;

  /**
   * Set by the subscribe-now button and cleared by startSessionCounter, which uses it to choose
   * between purchasing and showing the promo dialog.
   */
  private boolean purchaseRequested = false;

  private ListView paymentList;
  private BillingPackages billingPackages;

  private Dialog2 messageDialog;
  private Dialog2 promoCodeDialog;

  /**
   * Read from the "pageid" extra; used as the page-view source in onResume and passed on to
   * sign-up.
   */
  private String pageId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this activity with BillingManager, the singleton that also supplies the packages
    // and handles purchase, reset and token checks.
    BillingManager.getInstance().setSubscribePage(this);


    // The title feature must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_new_subscribe);

    // This must run before resetConfiguration, because the adapter built there reads the
    // billingPackages that this method loads.
    startIdleCountDown();
    resetConfiguration();
    if (getResources().getBoolean(R.bool.lock_portrait)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Loads the packages, wires both buttons and reads the intent extras. The title shows
   * ObbenoPrime's billing price point. getExtras() must return a bundle or this throws; "clip" and
   * "recommendations" may be missing and then stay null.
   */
  private void startIdleCountDown() {
    billingPackages = BillingManager.getInstance().getBillingPackages();
    TextView titleView = (TextView) findViewById(R.id.pkgTitle);
    TextView pkgDescriptionLn1 = (TextView) findViewById(R.id.pkgDescriptionLn1);
    TextView pkgDescriptionLn2 = (TextView) findViewById(R.id.pkgDescriptionLn2);
    TextView pkgDescriptionLn3 = (TextView) findViewById(R.id.pkgDescriptionLn3);

    findViewById(R.id.sb_subscribe_now_btn).setOnClickListener(buttonClickListener);
    findViewById(R.id.sb_subscribe_promo_code_btn).setOnClickListener(buttonClickListener);
    findViewById(R.id.sb_subscribe_promo_code_btn).setVisibility(View.VISIBLE);

    String topBarTitle, desc1, desc2, desc3;
    topBarTitle = billingPackages.getHeader();
    desc1 = billingPackages.getDescription1();
    desc2 = billingPackages.getDescription2();
    desc3 = billingPackages.getDescription3();

    titleView.setText(ObbenoPrime.getInstance().getBillingPricePoint());

    Bundle bundle = getIntent().getExtras();
    clip = (Clip) bundle.getSerializable("clip");
    container = (Container) bundle.getSerializable("recommendations");
    pageId = getIntent().getStringExtra("pageid");
  }

  /**
   * Called from onCreate and again after each radio-button tap; each call installs a new adapter
   * built from the same packages.
   */
  private void resetConfiguration() {
    paymentList = (ListView) findViewById(R.id.subscribe_payment_list);

    // The list has no adapter on the first call from onCreate, so this is a no-op there; onResume
    // repeats the sizing once the adapter is set.
    setListViewHeightToContent(paymentList);
    paymentList.setScrollContainer(false);
    BillingPackageAdapter packageAdapter = new BillingPackageAdapter(SubscribePageActivity.this, billingPackages);
    paymentList.setAdapter(packageAdapter);
  }

  // Sizes the list to the summed height of its rows so it does not scroll on its own.
  public static void setListViewHeightToContent(ListView listView) {
    // Each row is built and measured with unspecified constraints (measure(0, 0)), and a 5 px
    // margin is added per row.
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter != null) {
      int totalHeight = 0;
      for (int i = 0; i < listAdapter.getCount(); i++) {
        View listItem = listAdapter.getView(i, null, listView);
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight() + 5;
      }

      ViewGroup.LayoutParams params = listView.getLayoutParams();
      // Dividers sit only between rows. Example: three 40 px rows and a 2 px divider give 3 × (40
      // + 5) + 2 × 2 = 139 px.
      params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
      listView.setLayoutParams(params);
      listView.requestLayout();
    }
  }

  /**
   * Shown instead of a purchase when the appliance mode is on; both callbacks return true and do
   * nothing else.
   */
  private void showFeatureUnavailableDialog() {
    Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(SubscribePageActivity.this, "Hey!", "ok");
    builder.setCancelEnabled(true);
    builder.setTextAlignment(DialogTheme.Alignment.LEFT);
    builder.setHeaderColor(getBaseContext().getResources().getColor(R.color.obbeno_base_color_dark));

    messageDialog = builder.build();
    View dialogContent = LayoutInflater.from(SubscribePageActivity.this).inflate(R.layout.layout_user_message, null);
    messageDialog.setContentView(dialogContent);
    messageDialog.setCanceledOnTouchOutside(false);
    messageDialog.setCancelable(true);
    messageDialog.setCallback(new Dialog2.DialogCallback() {

      @Override
      public boolean onCancel() {
        return true;
      }

      @Override
      public boolean onConfirm() {
        return true;
      }
    });
    if (!messageDialog.isShowing()) {
      messageDialog.show();
    }

    TextView messageText = (TextView) messageDialog.findViewById(R.id.userMessageText);
    String messageVal = "This Feature is not available, please contact Acme support person.";
    // The built-in text is used only when ApplianceManager has no non-empty Google-billing
    // message.
    if (!StringUtils.isEmpty(ApplianceManager.getInstance().getGoogleBillingMessage())) {
      messageVal = ApplianceManager.getInstance().getGoogleBillingMessage();
    }
    if (messageText != null) {
      messageText.setText(messageVal);
    }
  }

  /**
   * With no pending purchase request it opens the promo dialog. Otherwise it clears the flag so
   * the request is used only once and runs startPurchase after 200 ms on handler6.
   */
  public void startSessionCounter() {

    if (!purchaseRequested) {
      showPromoCodeDialog();
    } else {
      purchaseRequested = false;
      handler6.postDelayed(new Runnable() {
        @Override
        public void run() {
          startPurchase();
        }
      }, 200);
    }
  }

  /**
   * Picks the flow from the selected package. A carrier package with cgRedirect "true" is bought
   * through BillingManager. Any other carrier package opens the internal confirmation page. All
   * other gateways launch in-app subscription. Each path finishes this activity.
   */
  private void startPurchase() {
    int packageIndex = selectedPackageIndex;
    List<BillingPackage> billingPackageList = billingPackages.getBillingPackage();
    // The index must be inside the list. Example: with two packages and index 2, nothing is bought
    // and the unavailable dialog is shown instead.
    if (billingPackageList.size() > 0 && billingPackageList.size() > packageIndex) {
      BillingPackage billingPackage = billingPackageList.get(packageIndex);

      // The gateway match ignores case, but cgRedirect must be exactly the lowercase string
      // "true".
      if (billingPackage != null && "carrier".equalsIgnoreCase(billingPackage.getGateway())) {
        String cgRedirect = billingPackage.getCgRedirect();
        if ("true".equals(cgRedirect)) {
          selectBillingPackage(billingPackage);

          try {
            if (clip != null) {
              AnalyticsTracker
                  .getInstance()
                  .reportPageView(TrackingConstants.CARRIER, TrackingConstants.BILLING_PAGE, TrackingConstants.DEFAULT_ALT,
                      container.getId(), clip.getId(), -1, 0, 0);
            } else {
              AnalyticsTracker
                  .getInstance()
                  .reportPageView(TrackingConstants.CARRIER, TrackingConstants.BILLING_PAGE, TrackingConstants.DEFAULT_ALT,
                      null, null, -1, 0, 0);
            }
          } catch(Exception exception){
            // tracking failures are ignored
          }

        } else {
          // finish() only schedules the activity to close, so the confirmation page can still be
          // started from here.
          finish();
          openInternalCgPage(packageIndex);
          String msg = "SubPage: internalCG";
          ObbenoUtils.registerHandler(msg, handler6);
        }
      } else {
        // A null package also takes this branch, not only non-carrier gateways.
        finish();
        InAppBillingManager.getInstance().launchSubscription();

      }
    } else {
      // Reached when the list is empty or the selection falls outside it.
      showBillingUnavailableDialog();
    }

  }

  private void showBillingUnavailableDialog() {
    // Clears BillingManager's state before telling the user; tapping OK closes the page.
    BillingManager.getInstance().reset();
    AlertDialog.Builder alert = new AlertDialog.Builder(SubscribePageActivity.this);
    alert.setMessage("Sorry! Billing options not available at the moment, please try again later. Thank you.");
    alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        SubscribePageActivity.this.finish();
      }
    });

    alert.show();
    // In appliance mode the pending registration is also cancelled.
    if (ApplianceManager.getInstance().isApplianceEnabled()) {
      ApplianceManager.getInstance().cancelRegistration();
    }
  }

  /**
   * Builds the code-entry dialog. Cancel resets billing and closes the page; Verify passes a
   * non-empty code to BillingManager.verifyToken and closes the page. If building or showing the
   * dialog throws, billing is reset and the page stays open.
   */
  private void showPromoCodeDialog() {
    try {
      Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(SubscribePageActivity.this, "Promo Code", "Verify");
      builder.setCancelEnabled(true);
      builder.setTextAlignment(DialogTheme.Alignment.LEFT);
      builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));
      promoCodeDialog = builder.build();
      View dialogContent = LayoutInflater.from(SubscribePageActivity.this).inflate(R.layout.layout_code_verification, null);
      promoCodeDialog.setContentView(dialogContent);
      promoCodeDialog.setCanceledOnTouchOutside(false);
      promoCodeDialog.setCancelable(true);
      promoCodeDialog.setCallback(new Dialog2.DialogCallback() {


        @Override
        public boolean onCancel() {
          // The dialog is dismissed before finishing so it does not outlive the activity.
          if (promoCodeDialog.isShowing()) {
            promoCodeDialog.dismiss();
          }
          BillingManager.getInstance().reset();
          SubscribePageActivity.this.finish();
          return true;
        }

        @Override
        public boolean onConfirm() {
          // The field is read by id from the inflated layout_code_verification content.
          String code = "" + ((EditText) promoCodeDialog.findViewById(R.id.code_to_verify)).getText();
          if (StringUtils.isEmpty(code)) {
            ((EditText) promoCodeDialog.findViewById(R.id.code_to_verify)).setError("Code looks empty");
            return false;
          }
          // The page closes right after the request, so the result of the check is not shown here.
          BillingManager.getInstance().verifyToken(code);
          SubscribePageActivity.this.finish();
          return true;
        }
      });

      if (!promoCodeDialog.isShowing()) {
        promoCodeDialog.show();
      }
    } catch (Exception e) {
      BillingManager.getInstance().reset();
      e.printStackTrace();
    }

  }

  /**
   * Passes the package position as "INDEX" and the clip, which may be null, to
   * InternalCGPageActivity.
   */
  private void openInternalCgPage(int index) {
    Intent subInternal = new Intent(SubscribePageActivity.this, InternalCGPageActivity.class);
    subInternal.putExtra("INDEX", index);
    subInternal.putExtra("TITLE", "Confirm");
    Bundle packet = new Bundle();
    packet.putSerializable("clip", clip);
    subInternal.putExtras(packet);
    startActivity(subInternal);
  }

  /**
   * Hands the package to BillingManager, then closes this page.
   */
  private void selectBillingPackage(BillingPackage billPackage) {
    BillingManager.getInstance().purchasePackage(billPackage);
    SubscribePageActivity.this.finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // Back clears billing state; the default handling still runs afterwards.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      BillingManager.getInstance().reset();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // paymentList is only null before onCreate has set it. Here the adapter exists, so the height
    // is measured properly. The page view uses pageId as the source when a clip was passed, and
    // otherwise MENU.
    if (paymentList != null) {
      setListViewHeightToContent(paymentList);
      paymentList.setScrollContainer(false);
      try {
        if (clip != null) {
          AnalyticsTracker.getInstance()
              .
                  reportPageView(TrackingConstants.BILLING_PAGE, pageId, TrackingConstants.DEFAULT_ALT, container.getId(),
                      clip.getId(), -1, 0, 0);
        } else {
          AnalyticsTracker.getInstance()
              .
                  reportPageView(TrackingConstants.BILLING_PAGE, TrackingConstants.MENU, TrackingConstants.DEFAULT_ALT,
                      null, null, -1, 0, 0);
        }
      } catch(Exception exception){
        // tracking failures are ignored
      }
    }
  }


  /**
   * Handles both buttons. A guest user may act only when the configuration exists and allows guest
   * purchase; otherwise sign-up opens in purchase mode.
   */
  View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
      User user = obbenoPrime.getCurrentUser();
      Configuration configuration = obbenoPrime.getConfiguration();
      boolean isGuestAllowed = false;
      if (configuration != null    && configuration.isGuestPurchaseAllowed()) {
        isGuestAllowed = true;
      }

      if (v.getId() == R.id.sb_subscribe_now_btn) {
        purchaseRequested = true;
        try {
          if (clip != null) {
            AnalyticsTracker
                .getInstance()
                .reportPageView(TrackingConstants.GOOGLE_BILLING, TrackingConstants.BILLING_PAGE,
                    TrackingConstants.DEFAULT_ALT, container.getId(), clip.getId(), -1, 0, 0);
          } else {
            AnalyticsTracker
                .getInstance()
                .reportPageView(TrackingConstants.GOOGLE_BILLING, TrackingConstants.BILLING_PAGE,
                    TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
          }
        } catch(Exception exception){
          // tracking failures are ignored
        }
        // Appliance mode is checked before guest status, so in that mode even guests see the
        // unavailable dialog.
        if (selectedPackageIndex > -1) {
          if (ApplianceManager.getInstance().isApplianceEnabled()) {
            showFeatureUnavailableDialog();
          } else if ("guest".equalsIgnoreCase(user.getUserType())
              && !isGuestAllowed) {
            openSignUp(true, false);
          } else {
            startPurchase();
          }

        }
      } else if (v.getId() == R.id.sb_subscribe_promo_code_btn) {
        // Promo codes use the same guest rule as purchases, and the PROMO_CODE page view is
        // reported only when the dialog is opened.
        if ("guest".equalsIgnoreCase(user.getUserType())
            && !isGuestAllowed) {
          openSignUp(true, false);
        } else {
          showPromoCodeDialog();
          try {
            if (clip != null) {
              AnalyticsTracker
                  .getInstance()
                  .reportPageView(TrackingConstants.PROMO_CODE, TrackingConstants.BILLING_PAGE,
                      TrackingConstants.DEFAULT_ALT, container.getId(), clip.getId(), -1, 0, 0);
            } else {
              AnalyticsTracker
                  .getInstance()
                  .reportPageView(TrackingConstants.PROMO_CODE, TrackingConstants.BILLING_PAGE,
                      TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
            }
          } catch(Exception exception){
            // tracking failures are ignored
          }
        }
      }
    }
  };

  /**
   * Started as a new task. Clip, container and page id are added only when non-null, and clip and
   * container travel as ids rather than objects.
   */
  private void openSignUp(boolean isPurchaseFlow, boolean isDrmFlow) {
    Intent signUp = new Intent(SubscribePageActivity.this, SignUpActivity.class);
    signUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    signUp.putExtra("IS_PURCHASE_FLOW", isPurchaseFlow);
    signUp.putExtra("is_drm_flow", isDrmFlow);
    if (clip != null) {
      signUp.putExtra("clipid", clip.getId());
    }
    if (container != null) {
      signUp.putExtra("recommendations", container.getId());
    }
    if (pageId != null) {
      signUp.putExtra("pageid", pageId);
    }
    startActivity(signUp);
  }

  /**
   * Renders one row per package with its name and a radio image; the image is selected when the
   * row's position equals selectedPackageIndex.
   */
  public class BillingPackageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private BillingPackages packages;
    ObbenoPrime obbenoPrime = null;

    public BillingPackageAdapter(Context context, BillingPackages packages) {
      this.inflater = LayoutInflater.from(context);
      this.packages = packages;
      obbenoPrime = ObbenoPrime.getInstance();
    }

    @Override
    public int getCount() {
      return packages.getBillingPackage().size();
    }

    @Override
    public Object getItem(int position) {
      return packages.getBillingPackage().get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, so callers rely on positions instead of ids.
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      final int index = position;
      if (convertView == null) {
        holder = new ViewHolder();
        // Name, radio state and click listener are bound only when a row is first inflated; a
        // reused row is returned as it is.
        convertView = inflater.inflate(R.layout.payment_list_item, null);
        holder.packageNameView = (TextView) convertView.findViewById(R.id.pkgName);

        holder.packageNameView.setText(((BillingPackage) this.getItem(index)).getPackageName() + "");
        convertView.setTag(holder);

        convertView.findViewById(R.id.tile_image);
        holder.radioButton = (ImageView) convertView.findViewById(R.id.radio_button);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // After the index changes, resetConfiguration installs a new adapter whose rows are
            // built against the new selection, and the list is sized again.
            selectedPackageIndex = position;
            BillingPackageAdapter.this.notifyDataSetChanged();
            resetConfiguration();
          }
        });

        if (selectedPackageIndex == index) {
          holder.radioButton.setImageDrawable(getResources().getDrawable(R.drawable.radio_button_selected));
        } else {
          holder.radioButton.setImageDrawable(getResources().getDrawable(R.drawable.radio_button_normal));
        }
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      return convertView;
    }

    final class ViewHolder {
      public ImageView radioButton;
      public TextView packageNameView;

      private ViewHolder() {}
    }
  }
}
