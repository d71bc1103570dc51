/*
 * Downloads one URL synchronously with a supplied OkHttp client and turns the body into a typed
 * value through a pluggable parser. download returns a pair of result and status code. A
 * successful response gives the parsed body with -1. A non-success response gives null with one
 * code, and an IOException, a SecurityException or any other exception each give null with a
 * different code. Each failure is logged as an error through the logger passed to the constructor.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FileDownloader<T> {
    /**
     * These ready-made parsers read the whole body into memory, as bytes or as a string.
     */
    public static ResponseParser<byte[]> BYTES_PARSER = new ResponseParser() {
        public byte[] parse(ResponseBody responseBody) throws Exception {
            return responseBody.bytes();
        }
    };
    public static ResponseParser<String> STRING_PARSER = new ResponseParser() {
        public String parse(ResponseBody responseBody) throws Exception {
            return responseBody.string();
        }
    };
    private Optimizely logger;
    private ResponseParser<T> parser;
    private int timeoutMillis;

    public FileDownloader(Optimizely logger, ResponseParser<T> parser, int timeoutMillis) {
        this.logger = logger;
        this.parser = parser;
        this.timeoutMillis = timeoutMillis;
    }

    public Pair<T, Integer> download(@NonNull OkHttpClient okHttpClient, @NonNull String url) {
        Request.Builder request;
        Request builtRequest;
        Response response;
        // These settings change the passed client itself, so they also apply to everyone else who
        // uses it; the connect timeout is the constructor's millisecond value.
        okHttpClient.setConnectTimeout((long)this.timeoutMillis, TimeUnit.MILLISECONDS);
        okHttpClient.setRetryOnConnectionFailure(false);

        Pair pair;
        try {
            request = (new Request.Builder()).url(url);
            // Building the request and creating the call go through the OkHttp2Instrumentation
            // wrappers instead of the builder and client directly.
            builtRequest = OkHttp2Instrumentation.build(request);
            this.logger.logInfo("OptimizelyNetworkUtil", "Executing request " + builtRequest.urlString(), new Object[0]);
            // execute blocks the calling thread until the response arrives.
            response = OkHttp2Instrumentation.newCall(okHttpClient, builtRequest).execute();
            if(response.isSuccessful()) {
                ResponseBody body = response.body();
                // Exceptions from the parser, including an IOException while reading the body,
                // land in the catch blocks below, so a failed parse also gives a null result.
                pair = new Pair(this.parser.parse(body), Integer.valueOf(-1));
                return pair;
            }

            // Any response outside the 2xx range ends here without its body being read.
            pair = new Pair(null, Integer.valueOf(3587));
            return pair;
        } catch (IOException e) {
            this.logger.log(true, "OptimizelyNetworkUtil", "Unable to download file : %1$s", new Object[]{e.getMessage()});
            pair = new Pair(null, Integer.valueOf(3586));
        } catch (SecurityException e) {
            this.logger.log(true, "OptimizelyNetworkUtil", "Cannot download file, possibly INTERNET permission not available. Got exception: %1$s", new Object[]{e.getLocalizedMessage()});
            pair = new Pair(null, Integer.valueOf(3585));
        } catch (Exception e) {
            this.logger.log(true, "OptimizelyNetworkUtil", "Cannot download file, with exception: %1$s", new Object[]{e.getLocalizedMessage()});
            pair = new Pair(null, Integer.valueOf(3737));
        }

        return pair;
    }

    public interface ResponseParser<T> {
        T parse(ResponseBody body) throws Exception;
    }
}
