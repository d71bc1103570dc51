/*
 * Posts XML bodies to the app and user API endpoints and builds the parameter sets those calls
 * take. Both senders strip newlines from the body and build the URL from a fixed host, a path and
 * the encoded params. They append the string that CryptoUtil.signUrl returns for that URL and body
 * after an ampersand, then post with content type application/xml. The parameter builders add a
 * user id and account info on top of the common default parameters.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.content.Context;

import com.obbeno.primeapp.app.ObbenoPrime;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * api calling class for app and user api calls
 *
 */
public class AppApiRequests {

    private static final String logTag = AppApiRequests.class.getSimpleName();
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void sendAppRequest(Context context, String apiUrl, RequestParams params, String postData, AsyncHttpResponseHandler handler) {
        // Newlines are removed before the entity is built and before signUrl sees the body, so
        // both get the same text. postData must not be null.
        postData = postData.replace("\n", "");
        StringEntity entity = null;
        try {
            entity = new StringEntity(postData);
        } catch (UnsupportedEncodingException e) {
            // On failure the warning is logged and entity stays null, but the post is still sent.
            DebugLog.logWarningTagWithError(logTag, "failed to encode entity:", e);
        }

        String requestedUrl = "https://apphost.example/api/apps/" + apiUrl + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "full url:" + requestedUrl);
        // signUrl sees the URL before its result is appended. For example, apiUrl login with
        // params a=1 passes .../api/apps/login?a=1, and the returned string follows as
        // .../login?a=1&<result>.
        String urlWithSecret = CryptoUtil.signUrl(client, null, requestedUrl, postData);
        requestedUrl += "&" + urlWithSecret;
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.post(context, requestedUrl, entity, "application/xml", handler);

    }

    public static void sendUserRequest(Context context, String urlSuffix, RequestParams params, String postData, AsyncHttpResponseHandler handler) {
        postData = postData.replace("\n", "");
        StringEntity entity = null;
        try {
            entity = new StringEntity(postData);
        } catch (UnsupportedEncodingException e) {
            DebugLog.logWarningTagWithError(logTag, "failed to encode entity:", e);
        }
        String requestedUrl = buildEndpointUrl(urlSuffix);
        requestedUrl += "?" + params.toString();
        DebugLog.logWarningTag(logTag, "full url:" + requestedUrl);
        String urlWithSecret = CryptoUtil.signUrl(client, null, requestedUrl, postData);
        requestedUrl += "&" + urlWithSecret;
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.post(context, requestedUrl, entity, "application/xml", handler);
    }

    /**
     * Chooses the base path from the suffix. Signup in any letter case, such as Signup, goes to
     * /api/apps/Signup with its case kept; every other suffix goes under /api/users/.
     */
    private static String buildEndpointUrl(String urlSuffix) {
        // signup goes to the apps endpoint, everything else to the users endpoint
        if (!StringUtils.isEmpty(urlSuffix) && urlSuffix.equalsIgnoreCase("signup")) {
            return "https://apphost.example/api/apps/" + urlSuffix;
        } else {
            return "https://apphost.example/api/users/" + urlSuffix;
        }
    }

    public static RequestParams createUserParams(String userId) {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        if (userId != null) {
            try {
                // Exceptions from put are swallowed, which leaves the defaults without a userid.
                params.put("userid", userId);
            } catch (Exception e) {

            }
        }
        return params;
    }

    public static RequestParams createUserAccountParams(String userId) {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        if (userId != null) {
            try {
                // A userid already present in the default params is kept, and the argument is
                // ignored.
                if (!params.has("userid")) {
                    params.put("userid", userId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String accountFields = ObbenoUtils.buildCommonInfo();
        // The account field is added even when userId is null, so every builder that routes here
        // carries acct.
        params.add("acct", accountFields);
        return params;
    }

    public static RequestParams createSessionParams(String userId) {
        return createUserParams(userId);
    }

    public static RequestParams createDefaultParams() {
        return createUserAccountParams(null);
    }

    public static RequestParams createDefaultAccountParams() {
        return createUserAccountParams(null);
    }

    public static RequestParams createAccountParams(String userId) {
        return createUserAccountParams(userId);
    }
}
