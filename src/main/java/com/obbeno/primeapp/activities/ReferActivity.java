/*
 * Builds the invite-friends screen: it composes a referral message from the configured text or a
 * built-in default, puts the Base64-encoded current user id in place of the $USER_ID$ placeholder,
 * and hands the first http/https link in it to a shortener whose success callback swaps the short
 * link into the same referralUrl field every share path reads later. The Invite button opens a
 * popup whose buttons send the message to a given messaging package, copy it to the clipboard, or
 * load device contacts into an expandable list whose selected numbers go to the SMS app. Which
 * popup is open, and whether the link was copied, is saved in onSaveInstanceState and rebuilt in
 * onCreate.
 */
package com.obbeno.primeapp.activities;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

import unnamed.ExperimentExpandableAdapter;
import unnamed.AnalyticsTracker;
import unnamed.TrackingConstants;
import unnamed.Base64Codec;
import unnamed.StringUtils;
import unnamed.UrlShortener;
import unnamed.DebugLog;

public class ReferActivity extends BaseActivity implements View.OnClickListener {
    private User user;
    private Context context;
    private Button facebookButton;
    private Button smsButton;
    private Button copyLinkButton;
    private ProgressDialog progressDialog;
    /**
     * Set true in onCreate and cleared after the first successful report in onResume, so the
     * invite page view is reported once per creation rather than on every resume.
     */
    private boolean shouldTrackPageView = false;
    private Button whatsAppButton;
    /**
     * Holds the whole message text, not only a link; it may be replaced by the configured text, by
     * placeholder substitution and by the shortener callback, and sms, share and clipboard all
     * read it at the moment of the action, so a share made before the shortener answers carries
     * the long link.
     */
    private String referralUrl = REFERRAL_URL;
    private static final String REFERRAL_URL = "I've chosen you for the ultimate Streamly Plus experience\n enjoy your free subscription and download the app on https://play.google.com/store/apps/details?id=com.obbeno.primeapp";
    /**
     * The single most recently built popup; showShareDialog overwrites it, and shareVia, the SMS
     * button and onSaveInstanceState all act on whichever dialog it currently holds.
     */
    private AlertDialog dialog;
    /**
     * Maps a contact display name to its distinct phone numbers; contacts sharing a display name
     * end up merged under one key.
     */
    private HashMap<String, List<String>> contactsMap;
    private ExperimentExpandableAdapter contactsAdapter;
    /**
     * Records which kind of popup `dialog` is, so onSaveInstanceState writes "getcontacts" instead
     * of "invitepopup".
     */
    private boolean isContactsDialog = false;
    /**
     * Working list that loadContacts replaces for each contact row; its last value has no use
     * after loading.
     */
    private ArrayList<String> contactPhones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_refer);
        setupViews();
        shouldTrackPageView = true;
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        // An empty configured referral text keeps the built-in default message.
        if (!StringUtils.isEmpty(config.getReferralUrl())) {
            referralUrl = config.getReferralUrl();
        }
        // Substitution happens only when a user is logged in; otherwise the literal $USER_ID$
        // stays in the message that gets shared.
        if (referralUrl.contains("$USER_ID$") && ObbenoPrime.getInstance().getCurrentUser() != null) {
            String userId = Base64Codec.encode(ObbenoPrime.getInstance().getCurrentUser().getUserId().getBytes());
            referralUrl = referralUrl.replace("$USER_ID$", userId);
        }
        try {
            final int startIndex;
            String subUrl = null;

            int startIndexHttp = referralUrl.indexOf("http://");
            if (startIndexHttp == -1) {
                startIndex = referralUrl.indexOf("https://");
            } else {
                startIndex = startIndexHttp;
            }

            // No link in the referral text: stop here.
            if (startIndex == -1) {
                return;
            }
            int lastIndex = referralUrl.indexOf(' ', startIndex);
            if (lastIndex == -1) {
                subUrl = referralUrl.substring(startIndex);
            } else {
                subUrl = referralUrl.substring(startIndex, lastIndex);
            }
            // Captured as final so the callback replaces exactly the substring that was sent to
            // the shortener.
            final String longUrl = subUrl;
            UrlShortener shortener = new UrlShortener(subUrl);
            shortener.setCallback(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] headers, byte[] content) {
                    // The whole response body, decoded with the platform default charset, is taken
                    // as the short URL text.
                    String shortUrl = new String(content);
                    replaceInUrl(longUrl, shortUrl);
                }

                @Override
                public void onFailure(int code, Header[] headers, byte[] content, final Throwable error) {
                }
            });
        } catch (Exception e) {
            DebugLog.logWarningTag("referral", "Exception while shortening the url");
        }

        // Rebuilds whichever popup onSaveInstanceState recorded; the keys are the ones written
        // there.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("invitepopup")) {
                // Same inflation as the Invite case in onClick; the button fields must be rebound
                // to the new layout because copyLinkToClipboard and onSaveInstanceState use
                // copyLinkButton.
                LayoutInflater inflater = (LayoutInflater) this
                        .context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_refer, null);
                facebookButton = (Button) layout.findViewById(R.id.buttonFacebook);
                smsButton = (Button) layout.findViewById(R.id.buttonSMS);
                whatsAppButton = (Button) layout.findViewById(R.id.buttonWhatsApp);
                copyLinkButton = (Button) layout.findViewById(R.id.buttonCopyLink);
                copyLinkButton.setOnClickListener(this);
                facebookButton.setOnClickListener(this);
                smsButton.setOnClickListener(this);
                whatsAppButton.setOnClickListener(this);
                showShareDialog(layout, getString(R.string.share_your_link), false);
                // Copying again restores the "copied" look on the freshly inflated button, which
                // onSaveInstanceState checks by its label.
                if (savedInstanceState.getBoolean("copylink")) {
                    copyLinkToClipboard();
                }
            } else if (savedInstanceState.getBoolean("getcontacts")) {
                // The contacts list is not saved, so it is queried again; loadContacts dismisses
                // this spinner once the list is built, so progressDialog must be set before that
                // call.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                // here we are responsible of fetching the contacts again.
                loadContacts();
            }
        }
    }

    /**
     * Replaces every occurrence of the long link with the short one; if the message no longer
     * contains the long link, nothing changes.
     */
    private void replaceInUrl(final String longUrl, final String shortUrl) {

        try {
            referralUrl = referralUrl.replace(longUrl, shortUrl);
            DebugLog.logWarningTag("referral", "final URL for sharing: " + referralUrl);
        } catch (Exception e) {
            // If this fails for any reason, just share the normal referral URL.
        }
    }

    private void setupViews() {
        // context is assigned here first because inflation, dialogs and the progress spinner all
        // go through it later.
        context = this;
        setupCustomActionBar("Invite Friends", true);
        // navButton and titleText come from the base class and exist only after
        // setupCustomActionBar has run.
        navButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        this.user = ObbenoPrime.getInstance().getCurrentUser();
        findViewById(R.id.buttonInvite).setOnClickListener(this);
        findViewById(R.id.terms_conditions).setOnClickListener(this);
        findViewById(R.id.check_your_earnings).setOnClickListener(this);
    }

    /**
     * Builds and shows a new AlertDialog around the given view, stores it in `dialog` and records
     * its kind; only the contacts variant gets a "Send Invite" button.
     */
    private void showShareDialog(View layout, String title, boolean getContacts) {
        AlertDialog.Builder shareDialogBuilder = new AlertDialog.Builder(context);
        shareDialogBuilder.setView(layout);
        shareDialogBuilder.setTitle(title);
        isContactsDialog = getContacts;
        if (getContacts) {
            shareDialogBuilder.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter's selected entries hold phone numbers as values; each is
                    // prefixed with the separator, so numbers 111 and 222 on a non-Samsung device
                    // give "; 111; 222", and an empty selection gives "".
                    Iterator<?> entries = contactsAdapter.getSelectedIds().entrySet().iterator();
                    String commaSeperatedPhones = "";
                    String separatorSymbol = Build.MANUFACTURER
                            .equalsIgnoreCase("Samsung") ? ", " : "; ";
                    while (entries.hasNext()) {
                        @SuppressWarnings("unchecked")
                        Map.Entry<String, String> entry = (Map.Entry<String, String>) entries
                                .next();
                        commaSeperatedPhones += separatorSymbol + entry.getValue();
                    }
                    sendSms(commaSeperatedPhones);
                    dialog.dismiss();
                }
            });
        }
        dialog = shareDialogBuilder.create();
        dialog.show();
    }

    /**
     * Dismisses the popup, then targets the send intent at one package; getPackageInfo throws
     * NameNotFoundException when the package is absent, which skips the chooser, shows
     * toastMessage and suppresses tracking.
     */
    private void shareVia(String userMessage, String packageName, String toastMessage, int btn) {
        boolean appNotInstalled = false;
        PackageManager manager = getPackageManager();
        dialog.dismiss();
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // setPackage limits the chooser to the named app, so the user does not pick among all
            // text handlers.
            share.setPackage(packageName);
            share.putExtra(Intent.EXTRA_TEXT, userMessage);
            startActivity(Intent.createChooser(share, "Share with"));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            appNotInstalled = true;
        }

        if (!appNotInstalled) {
            trackShare(btn);
        }
    }
    
    public boolean isValidEmail(String email) {
        boolean isValid = false;

        if (!StringUtils.isEmpty(email)) {
            try {

                String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@"
                        + "((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
                CharSequence inputStr = email;
                // The pattern is compiled again on every call, once per contact during
                // loadContacts.
                Pattern pattern = Pattern.compile(expression);
                Matcher matcher = pattern.matcher(inputStr);
                if (matcher.matches()) {
                    isValid = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logWarningTag("referral", "Excn in email validation - " + e);
            }
        }
        return isValid;
    }

    @SuppressWarnings("unchecked")
    private void loadContacts() {

        // Loads every contact, collects each one's distinct numbers with a second query by contact
        // id, then shows them as a name-sorted expandable list in the contacts popup.
        Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null,
                null);
        // HashMap to replicate the  ListView with Sections
        contactsMap = new HashMap<String, List<String>>();
        // ArrayList of Section Title headers
        List<String> headersList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Fresh list per contact row, so numbers never leak from one contact into the next.
            contactPhones = new ArrayList<String>();
            String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
            // HAS_PHONE_NUMBER is read as a string and parsed; a value above 0 triggers the
            // per-contact phone query.
            boolean hasPhoneNumber = (Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) ? true : false;
            if (hasPhoneNumber) {
                Cursor phoneCursor = context.getContentResolver().query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.CONTACT_ID+" = ?",
                        new String[]{contactId}, null);
                while (phoneCursor.moveToNext()) {
                    // Skips numbers already collected for this contact, so a number stored twice
                    // appears once.
                    if (!contactPhones.contains(phoneCursor.getString(phoneCursor
                            .getColumnIndex(Phone.NUMBER)))) {
                        contactPhones.add(phoneCursor.getString(phoneCursor
                                .getColumnIndex(Phone.NUMBER)));
                    }
                }
                phoneCursor.close();
            }
            if (isValidEmail(contactName) || contactPhones.size() > 0) {
                // Only contacts with at least one number are stored in the map.
                if (contactPhones.size() > 0) {
                    // A repeated display name merges into the earlier entry: if "Sam" first had
                    // 111 and a later "Sam" has 222, the stored list becomes [222, 111].
                    if (headersList.contains(contactName)) {
                        if (contactsMap.containsKey(contactName)) {
                            List<String> existingList = contactsMap.get(contactName);
                            for (String contact : existingList) {
                                if (!contactPhones.contains(contact)) {
                                    contactPhones.add(contact);
                                }
                            }
                            contactsMap.remove(contactName);
                            contactsMap.put(contactName, contactPhones);
                        }
                    } else {
                        contactsMap.put(contactName, contactPhones);
                        headersList.add(contactName);
                    }

                }

            }
        }
        cursor.close();
        ExpandableListView contactsList = new ExpandableListView(context);
        // make sure the default group indicator is removed 
        contactsList.setGroupIndicator(null);
        // Sorted in natural string order so the headers match the key order of the TreeMap passed
        // beside them.
        Collections.sort(headersList);
        contactsAdapter = new ExperimentExpandableAdapter(context,
                (TreeMap<String, List<String>>) new TreeMap<String, List<String>>(contactsMap),
                headersList);
        contactsList.setAdapter(contactsAdapter);
        // Both callers create and show progressDialog before calling this method, so it is not
        // null here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showShareDialog(contactsList, "Contacts", true);
    }

    /**
     * Recipients go in the "sms:" URI, already joined with separators, and the full referral
     * message goes in the "sms_body" extra.
     */
    private void sendSms(String phoneNumbers) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:" + phoneNumbers));
        sendIntent.putExtra("sms_body", referralUrl);
        startActivity(sendIntent);
    }

    @SuppressWarnings("deprecation")
    private void copyLinkToClipboard() {
        // Before Honeycomb only the text-based clipboard exists; later versions store a ClipData
        // labelled with the app name.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(referralUrl);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(getResources()
                    .getString(R.string.app_name), referralUrl);
            clipboard.setPrimaryClip(clip);
        }
        copyLinkButton.setBackgroundColor(getResources().getColor(R.color.white));
        Drawable img = getResources().getDrawable(R.drawable.icon_copied);
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set; this
        // gives a 60 by 60 pixel icon.
        img.setBounds(0, 0, 60, 60);
        copyLinkButton.setCompoundDrawables(img, null, null, null);
        copyLinkButton.setTextColor(Color.BLACK);
        // This exact label is what onSaveInstanceState compares to remember that the link was
        // copied.
        copyLinkButton.setText(getString(R.string.copied_to_clipboard));
    }

    private void openTerms(View v) {
        try {
            Intent intent = new Intent(context, AboutWebActivity.class);
            // The page URL comes from the configuration and the title from the clicked view's
            // text, so v must be a TextView; any failure is ignored and nothing opens.
            intent.putExtra("URL", ObbenoPrime.getInstance()
                    .getConfiguration().getUrlTnC());
            intent.putExtra("TITLE", ((TextView) v).getText());
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the action bar, the screen buttons and the popup buttons, which are
        // rebound each time the popup is inflated.
        switch (v.getId()) {

            case R.id.navButton:
            case R.id.title_text:
                finish();
                break;
            case R.id.buttonInvite:
                LayoutInflater inflater = (LayoutInflater) this
                        .context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_refer, null);
                facebookButton = (Button) layout.findViewById(R.id.buttonFacebook);
                smsButton = (Button) layout.findViewById(R.id.buttonSMS);
                whatsAppButton = (Button) layout.findViewById(R.id.buttonWhatsApp);
                copyLinkButton = (Button) layout.findViewById(R.id.buttonCopyLink);
                copyLinkButton.setOnClickListener(this);
                facebookButton.setOnClickListener(this);
                smsButton.setOnClickListener(this);
                whatsAppButton.setOnClickListener(this);
                showShareDialog(layout, getString(R.string.share_your_link), false);
                break;
            case R.id.buttonFacebook:
                shareVia(referralUrl, "com.facebook.orca",
                        "Please Install Facebook Messenger", R.id.buttonFacebook);
                trackShare(R.id.buttonFacebook);
                break;
            case R.id.buttonSMS:
                // The share popup is closed before the spinner and contacts list; loading runs on
                // this thread, and the SMS share is tracked here when the list opens, before any
                // message is sent.
                dialog.dismiss();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                loadContacts();
                trackShare(R.id.buttonSMS);
                break;
            case R.id.buttonWhatsApp:
                shareVia(referralUrl, "com.whatsapp",
                        "Please Install WhatsApp", R.id.buttonWhatsApp);
                trackShare(R.id.buttonWhatsApp);
                break;
            case R.id.buttonCopyLink:
                copyLinkToClipboard();
                trackShare(R.id.buttonCopyLink);
                break;
            case R.id.check_your_earnings:
                startActivity(new Intent(context, EarningActivity.class));
                break;
            case R.id.terms_conditions:
                openTerms(v);
                break;
        }
    }

    /**
     * Maps a share button id to its tracking constant and reports it as a page view with the
     * invite screen as the previous page; any other id returns without reporting.
     */
    private void trackShare(int btn) {
        String actionClicked;
        switch (btn) {
            default:
                return;
            case R.id.buttonFacebook:
                actionClicked = TrackingConstants.FACEBOOK_MESSENGER;
                break;
            case R.id.buttonWhatsApp:
                actionClicked = TrackingConstants.WHATSAPP;
                break;
            case R.id.buttonSMS:
                actionClicked = TrackingConstants.SMS;
                break;
            case R.id.buttonCopyLink:
                actionClicked = TrackingConstants.CLIPBOARD;
                break;
        }
        AnalyticsTracker.getInstance().reportPageView(actionClicked, // actionClicked
                TrackingConstants.INVITE_FRIENDS, // prev page
                TrackingConstants.DEFAULT_ALT, // alt id
                "", // intent
                "", // genre
                -1, // item
                0, // rank
                0 // placement
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldTrackPageView) {
            try {
                AnalyticsTracker.getInstance().reportPageView(TrackingConstants.INVITE_FRIENDS, // this page
                        TrackingConstants.HOMEPAGE, // prev page
                        TrackingConstants.MENU_ALT, // alt id
                        "", // intent
                        "", // genre
                        -1, // item
                        0, // rank
                        0 // placement
                        );
                shouldTrackPageView = false;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only an open popup is saved; a contacts popup saves "getcontacts", a share popup saves
        // "invitepopup" plus "copylink" when the copy button shows the copied label.
        if ((dialog != null && dialog.isShowing())) {
            if (isContactsDialog) {
                outState.putBoolean("getcontacts", dialog.isShowing());
            } else {
                outState.putBoolean("invitepopup", dialog.isShowing());
                // Save state of Copy link clicked
                String copy = copyLinkButton.getText().toString();
                if (copy != null && copy.equals(getString(R.string.copied_to_clipboard))) {
                    outState.putBoolean("copylink", true);
                }
            }
        }
        super.onSaveInstanceState(outState);
    }
}
