/*
 * Builds the parameters with ContainerRequests and sends each request to either the "load" or the
 * "search" path. The reply is decoded as UTF-8 XML into a ContainerRsp. Every public method exists
 * in two forms: one takes a ContainerListener directly, and the other takes a
 * ContainerResponseCallback adapted by listener(). In every failure path shown, both a network
 * error and an unreadable body, the listener gets onFailure(null).
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;

import org.apache.http.Header;
import org.simpleframework.xml.core.Persister;

/**
 * The content requests: container pages by filter, type or section, and search. Each sends through
 * ContainerRequests and answers on the calling thread with the parsed ContainerRsp.
 */
public class ContainerApi {

    private static final String TAG = ContainerApi.class.getSimpleName();
    private static final String CONTAINER_PATH = "load";
    private static final String SEARCH_PATH = "search";

    /**
     * Sends the same request as loadPage; only the callback type differs.
     */
    public void loadContainer(String id, String genre, String lang, String start, String limit, ContainerResponseCallback callback) {
        send(CONTAINER_PATH, ContainerRequests.filterParams(id, genre, lang, start, limit), listener(callback));
    }

    public void loadPage(String id, String genre, String lang, String start, String limit, ContainerListener listener) {
        send(CONTAINER_PATH, ContainerRequests.filterParams(id, genre, lang, start, limit), listener);
    }

    public void searchClips(String keyword, String start, String limit, String mode, ContainerResponseCallback callback) {
        send(SEARCH_PATH, ContainerRequests.searchParams(keyword, start, limit, mode), listener(callback));
    }

    public void searchContent(String keyword, String start, String limit, String mode, ContainerListener listener) {
        send(SEARCH_PATH, ContainerRequests.searchParams(keyword, start, limit, mode), listener);
    }

    public void loadContainerByType(String id, String type, String start, String limit, ContainerResponseCallback callback) {
        send(CONTAINER_PATH, ContainerRequests.containerParams(id, type, start, limit), listener(callback));
    }

    public void loadPageList(String id, String type, String start, String limit, ContainerListener listener) {
        send(CONTAINER_PATH, ContainerRequests.containerParams(id, type, start, limit), listener);
    }

    /**
     * Int bounds are turned to text for the request, for example start 20 becomes "20".
     */
    public void loadPageRange(String id, String clipId, String section, int start, int limit, ContainerListener listener) {
        send(CONTAINER_PATH, ContainerRequests.sectionParams(id, clipId, section, String.valueOf(start), String.valueOf(limit)), listener);
    }

    /**
     * Maps onSuccess to callback.onResponse and passes onFailure through unchanged.
     */
    private static ContainerListener listener(final ContainerResponseCallback callback) {
        return new ContainerListener() {
            @Override
            public void onSuccess(ContainerRsp containerRsp) {
                callback.onResponse(containerRsp);
            }

            @Override
            public void onFailure(ContainerRsp containerRsp) {
                callback.onFailure(containerRsp);
            }
        };
    }

    private static void send(String path, RequestParams params, final ContainerListener listener) {
        ContainerRequests.sendContainerRequest(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ContainerRsp containerRsp;
                try {
                    // Decodes explicitly as UTF-8 rather than with the platform default. A reply
                    // without a container still parses, leaving getContainer() null, so a success
                    // can carry no container.
                    containerRsp = new Persister().read(ContainerRsp.class, new String(responseBody, "UTF-8"));
                } catch (Exception e) {
                    DebugLog.logDebugTag(TAG, "unreadable container reply: " + e);
                    // A parse error is reported as a failure, so listeners never receive a
                    // half-built reply.
                    listener.onFailure(null);
                    return;
                }
                // Called outside the try, so an exception thrown by the listener itself is not
                // mistaken for an unreadable reply.
                listener.onSuccess(containerRsp);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DebugLog.logDebugTag(TAG, "container request failed: " + statusCode + " " + error);
                // Covers both HTTP error statuses and connection errors; the status and error are
                // only logged.
                listener.onFailure(null);
            }
        });
    }
}
