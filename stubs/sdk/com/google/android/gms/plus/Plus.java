// Stand-in for Google Play services: Google+ sign-in over the device's Google account, of which there is none unless a test hands one in.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static String accountName;
    private static Person person;
    private static boolean signedIn;

    /** Puts a Google account (its e-mail and profile) on the device, or removes it with nulls. */
    public static synchronized void setDeviceAccount(String name, Person profile) {
        accountName = name;
        person = profile;
        signedIn = false;
    }

    public static synchronized boolean hasDeviceAccount() {
        return accountName != null;
    }

    /** Whether the device's account was picked for this app in the account picker. */
    public static synchronized boolean isSignedIn() {
        return signedIn;
    }

    /** The account picker a sign-in's resolution opens: the user taps the device's account, or goes back. */
    public static class AccountPicker extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button account = new Button(this);
            account.setId(android.R.id.button1);
            account.setText(accountName);
            account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signedIn = true;
                    setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
                    finish();
                }
            });
            setContentView(account);
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            synchronized (Plus.class) {
                return client.isConnected() ? person : null;
            }
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            synchronized (Plus.class) {
                return client.isConnected() ? accountName : null;
            }
        }

        /** Forgets the account picked for this app; it stays on the device, so the next sign-in asks again. */
        public void clearDefaultAccount(GoogleApiClient client) {
            synchronized (Plus.class) {
                signedIn = false;
            }
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<Status>(new Status());
        }
    }
}
