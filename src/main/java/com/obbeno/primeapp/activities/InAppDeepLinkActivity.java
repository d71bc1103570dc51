/*
 * Handles an incoming link URI and acts only on the path "/home": it decodes the "link" query
 * parameter, stores it as the push token with the rate-us flag set, and saves its first path
 * segment as the campaign. Every path ends in finish(), so nothing is shown.
 */
package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.os.Bundle;

import com.obbeno.primeapp.app.ObbenoPrime;

public class InAppDeepLinkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startSessionCounter returns the URI path of the intent's data, or null when the intent
        // has no data.
        String context = startSessionCounter();
        if (context == null) {
            finish();
        } else {
            switch (context) {
                case "/home":
                    // the link parameter encodes "/" as "_" and "=" as ":"
                    String tokens = getQueryParam("link");
                    if (tokens == null) {
                        break;
                    }
                    tokens = tokens.replace("_", "/");
                    tokens = tokens.replace(":", "=");
                    ObbenoPrime.getInstance().setPushToken(tokens);
                    ObbenoPrime.getInstance().setRateUsDone(true);
                    // Example: link "_summer_promo" decodes to "/summer/promo", which is stored as
                    // the token. Stripping the slash gives "summer/promo", the split yields two
                    // parts, and "summer" becomes the campaign. A single segment such as "_summer"
                    // sets no campaign.
                    if (tokens.startsWith("/")) {
                        tokens = tokens.substring(1);
                    }
                    String[] parts = tokens.split("/");
                    if (parts.length > 1) {
                        String campaign = parts[0] + "";
                        ObbenoPrime.getInstance().setCampaign(campaign);
                    }
                    break;
            }
        }
        finish();
    }

    private String startSessionCounter() {
        String context = null;
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            context = intent.getData().getPath();
        }
        return context;
    }

    private String getQueryParam(String paramater) {
        String value = null;
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            value = intent.getData().getQueryParameter(paramater);
        }
        return value;
    }

}
