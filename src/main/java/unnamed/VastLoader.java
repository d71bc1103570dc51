/*
 * Fetches a VAST ad, picks its media file, downloads that file to local storage and reports
 * progress to an AdStatusListener as numeric codes. The codes are 100002 when the chosen file is
 * already cached, 100003 when nothing is playable now, 100004 after the interstitial request, and
 * 100005 when a download completes. requestVast fills the shared vastData, which pickMediaFile and
 * fireTracking read later. A background download thread sets the downloading flag, so
 * pickMediaFile won't start a second download. VastPrefs keeps each media URL's local path and a
 * completion flag per path, which lets a partial file be resumed.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.xmlmodels.VASTData;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class VastLoader {

    /**
     * Singleton, created lazily under a lock on AdManager.class.
     */
    private static VastLoader load = null;
    /**
     * Shared parse target, cleared and refilled on each successful VAST response; pickMediaFile
     * reads its MediaFiles map and fireTracking its per-event URL sets.
     */
    private VASTData vastData = new VASTData();
    private final String TAG = AdRequests.class.getSimpleName();
    /**
     * True while a download thread runs; that thread writes it and pickMediaFile reads it on the
     * caller's thread.
     */
    private boolean downloading = false;
    /**
     * Filled from the response parsed in loadTrackingUrls; the local urls in pickMediaFile is a
     * different variable.
     */
    String urls[] = null;

    private VastLoader() {

    }

    public static VastLoader getInstance() {
        if (load == null) {
            synchronized (AdManager.class) {
                if (load == null) {
                    load = new VastLoader();
                }
            }
        }
        return load;
    }

    public void requestVast(String adUrl, ObbenoPrime mPrime, final AdStatusListener listener) {
        // Reads vastId and adSAP, the target passed to sendAdRequest, from the app configuration
        // on every call.
        Configuration configuration = ObbenoPrime.getInstance().getConfiguration();
        String vastId = configuration.getVastId();
        String adSAP = configuration.getAdSAP();
        // A request is sent only when vastId is not "0" (ignoring case) and mPrime is non-null;
        // otherwise 100003 is reported at once.
        if (vastId.length() >= 0 && !vastId.equalsIgnoreCase("0") && adSAP.length() >= 0 && mPrime != null) {
            try {
                AdRequests.sendAdRequest(adSAP, AdRequests.createVideoAdParams(adUrl, mPrime), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Decodes the body with the platform default charset.
                        String vast = new String(responseBody);
                        // Clearing first keeps entries from an earlier ad out of this parse.
                        vastData.getHm().clear();
                        boolean isparsed = new VastParser().parseInlineVast(vast, vastData);
                        if (isparsed) {
                            // pickMediaFile reports its own status, so nothing else is reported on
                            // this path.
                            pickMediaFile(listener);
                        } else {
                            listener.onAdStatus(100003, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                            error) {
                        if (responseBody != null) {
                            DebugLog.logWarningTagWithError(TAG, "onFailure:statusCode:" + statusCode +
                                    " response:" + new String(responseBody), error);
                        } else {
                            DebugLog.logWarningTagWithError(TAG, "onFailure:statusCode:" + statusCode +
                                    " response:" + null, error);
                        }
                        // A failed request counts as "no playable ad", the same as a parse
                        // failure.
                        listener.onAdStatus(100003, null);
                    }
                });
            } catch (Exception e) {
                // Exceptions while building or sending the request also map to 100003.
                listener.onAdStatus(100003, null);
                e.printStackTrace();
            }
        } else {
            listener.onAdStatus(100003, null);
        }
    }

    // Picks the media file with the highest bitrate key; reports 100002 if it is cached,
    // otherwise starts its download and reports 100003.
    protected void pickMediaFile(AdStatusListener listener) {

        String pickedMediaUrl = null;
        // Only one download at a time: while one runs, every pick reports 100003 without reading
        // vastData.
        if (downloading) {
            listener.onAdStatus(100003, null);
            return;
        }

        // MediaFiles keys are compared with Integer.parseInt, so each must be a decimal number.
        Map<String, String> map = vastData.getMapFromKey("MediaFiles");

        if (map.size() == 0) {
            listener.onAdStatus(100003, null);
            return;
        }

        String bitrateValue = null;
        String urls = null;

        // Keeps the entry with the largest key; on a tie the first one seen stays. Example: keys
        // 500, 1200 and 800 yield the URL under 1200.
        for (Map.Entry<String, String> eachEntry : map.entrySet()) {
            if (bitrateValue != null) {

                if (Integer.parseInt(eachEntry.getKey()) > Integer.parseInt(bitrateValue)) {
                    bitrateValue = eachEntry.getKey();
                    urls = eachEntry.getValue();
                }
            } else {
                bitrateValue = eachEntry.getKey();
                urls = eachEntry.getValue();
            }
        }

        List<String> mediaFileListArray = new ArrayList<String>();
        mediaFileListArray.addAll(map.values());

        if (urls != null) {
            pickedMediaUrl = urls;
        } else {
            listener.onAdStatus(100003, null);
            return;
        }

        // A cached path means the file finished downloading earlier; 100002 carries the media URL,
        // not the path, and AdManager looks the path up again.
        String cahchedFile = VastPrefs.getCachedFilePath(pickedMediaUrl);
        if (cahchedFile == null) {
            // The download runs on its own thread, so 100003 goes out right away and a later
            // request gets the ad once 100005 has arrived.
            prepareLocalFile(pickedMediaUrl, listener);
            listener.onAdStatus(100003, null);
        } else {
            listener.onAdStatus(100002, pickedMediaUrl);
        }
    }

    private void prepareLocalFile(String url, AdStatusListener listener) {
        // Reusing the path stored for this URL lets downloadFile resume an earlier partial file
        // instead of starting over.
        String localFilePath = VastPrefs.getString(url);
        final String downloadDir = StorageUtil.getDownloadDir();

        if (localFilePath.isEmpty()) {
            // A new name comes from the current time in milliseconds plus a .3gp extension; any
            // file already at that name is removed.
            File file = new File(downloadDir, File.separator +
                    System.currentTimeMillis() + ".3gp");

            if (file.exists()) {
                file.delete();
            }
            localFilePath = file.getAbsolutePath();
        }

        downloadFile(url, localFilePath, listener);
    }

    // Downloads (or resumes) the media file in the background and reports 100005 when complete.
    public void downloadFile(final String url, final String localPath, final AdStatusListener
            listener) {

        // All network and file work runs on a new thread, so statuses from here reach the listener
        // on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the thread and cleared in finally, so a failed download also
                    // frees pickMediaFile for the next try.
                    downloading = true;
                    InputStream is;
                    RandomAccessFile randomAccessFile = null;
                    HttpURLConnection httpURLConnection;

                    // Storing the URL-to-path mapping before connecting lets prepareLocalFile find
                    // this file again if the download breaks off.
                    VastPrefs.putString(url, localPath);
                    URL surl = new URL(url);
                    // This first connection only learns the full size from Content-Length;
                    // getContentLength returns -1 when the header is absent.
                    httpURLConnection = (HttpURLConnection) HttpInstrumentation.openConnection(surl.openConnection());
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    int fileLength = httpURLConnection.getContentLength();

                    File file = new File(localPath);
                    long downLoadedTempFileLen = 0;
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        downLoadedTempFileLen = file.length();
                        // A local file longer than the remote one cannot be a prefix of it, so it
                        // is discarded and the download starts again from byte 0.
                        if (downLoadedTempFileLen > fileLength) {
                            file.delete();
                            downLoadedTempFileLen = 0;
                        } else if (downLoadedTempFileLen == fileLength) {
                            // Equal length means the file is already complete, so it is marked
                            // done and reported without a second request.
                            VastPrefs.putBoolean(localPath, true);
                            listener.onAdStatus(100005, localPath);
                            return;
                        }
                    }

                    surl = new URL(url);
                    // The second connection asks only for the missing tail. Example: with 300000
                    // of 1000000 bytes on disk it sends Range bytes=300000- and writes from offset
                    // 300000.
                    httpURLConnection = (HttpURLConnection) HttpInstrumentation.openConnection(surl.openConnection());

                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

                    httpURLConnection.setRequestProperty("Range", "bytes="
                            + downLoadedTempFileLen + "-");
                    is = httpURLConnection.getInputStream();
                    // Mode "rwd" writes file content through to storage on every write, so bytes
                    // already written survive an interrupted download.
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    randomAccessFile.seek(downLoadedTempFileLen);
                    byte[] buffer = new byte[20 * 1024];
                    int line;
                    while ((line = is.read(buffer)) != -1) {
                        randomAccessFile.write(buffer, 0, line);
                    }

                    // Completion is recorded only when the file reaches the full Content-Length; a
                    // shorter file stays unmarked and the next attempt resumes it.
                    if (randomAccessFile.length() == fileLength) {
                        VastPrefs.putBoolean(localPath, true);
                        listener.onAdStatus(100005, localPath);
                    }

                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (is != null) {
                        is.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    downloading = false;
                }
            }
        }).start();
    }

    /**
     * Sends a request with the interstitial parameters and stores any parsed result in the urls
     * field.
     */
    public void loadTrackingUrls(String data, ObbenoPrime mPrime, final AdStatusListener listener) {

        try {
            Configuration configuration = ObbenoPrime.getInstance().getConfiguration();
            String vastId = configuration.getVastId();
            String adSAP = configuration.getAdSAP();
            // Unlike requestVast, this also requires vastId and adSAP to be non-empty.
            if (!vastId.equalsIgnoreCase("0") && vastId.length() > 0 && adSAP.length() > 0) {
                AdRequests.sendAdRequest(
                        adSAP,
                        AdRequests.createInterstitialAdParams(data, mPrime),
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String adDetail = new String(responseBody);
                                if (adDetail != null) {
                                    try {
                                        VastParser parser = new VastParser();
                                        urls = parser.parseAdResponse(adDetail);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable
                                    error) {
                            }
                        });
            }
        } catch (Exception e) {
            Log.i(TAG, "e" + e);
            e.printStackTrace();
        } finally {
            // Reported from finally, so every path ends with 100004 as this method returns,
            // whatever becomes of the request; AdManager turns it into onAdError.
            listener.onAdStatus(100004, null);
        }
    }

    /**
     * Synchronized so concurrent events are handled one at a time. Takes the URL set stored under
     * the event name in vastData and sends one request to each non-null URL, ignoring every
     * response.
     */
    public synchronized void fireTracking(String event) {
        try {
            Iterable<String> trackingUrls = vastData.getSetFromKey(event);
            for(String url : trackingUrls) {
                if (url != null) {
                    AdRequests.sendAdRequest(url, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so the event's remaining URLs are not requested.
            Log.i(TAG, "Vast Tracking error");
        }

    }
}
