/*
 * Re-fetches metadata for every clip stored in the local database and writes it back, reporting
 * progress to a listener. start pauses all downloads, blocks for a second, then schedules
 * migrateAll on a timer thread. migrateAll loads the clips and records the total. migrateNext
 * takes the head of the list, requests its info asynchronously, and from the success callback
 * stores the parsed metadata and category, then calls itself, so clips are handled strictly one
 * after another. A missing body, a failed parse, a response without a clip, or a request failure
 * reports status -1 and does not call migrateNext again, so the remaining clips are left as they
 * were.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import com.j256.ormlite.dao.Dao;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipRsp;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ClipMigrator {
    /**
     * Created on the first getInstance call; the listener given then is kept for every later call.
     */
    private static ClipMigrator instance;
    static String TAG = "DB-Migrator";
    private CountListener listener;
    /**
     * Set once per migrateAll run; done counts are derived as total minus the clips still pending.
     */
    private int total;

    private ClipMigrator(CountListener listener) {
        this.listener = listener;
    }

    /**
     * get the instance
     */
    public static ClipMigrator getInstance(final CountListener listener) {
        // Once the instance exists, a listener passed here is ignored.
        if (instance == null) {
            instance = new ClipMigrator(listener);
        }
        return instance;
    }

    /**
     * start the clip migration process
     */
    public void start() {
        // Downloads are paused first, and the one-second sleep blocks the caller before the timer
        // is scheduled; an interrupt during the sleep is swallowed.
        DownloadManager.getInstance().pauseAll();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {

        }
        try {
            // A new Timer is created on each start; migrateAll runs on that timer's thread 500 ms
            // later, and start returns without waiting for it.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    migrateAll();
                }
            }, 500);
        } catch (Exception e) {
            DebugLog.logWarningTag(TAG, "startMigration - e: " + e);
            e.printStackTrace();
        }
    }

    /**
     * migrate all stored clips, fetching fresh metadata for each
     */
    private void migrateAll() {
        try {
            Dao<Clip, ?> clipsDao = DatabaseHelperHolder.getInstance()
                    .getHelper().getClipDao();
            List<Clip> pending = clipsDao
                    .queryForAll();
            // The list returned here is also the work queue that migrateNext consumes from the
            // front.
            total = pending.size();
            migrateNext(pending);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "migrateClipsDao, e: " + e);
        }
    }

    /**
     * proceed clip migration one by one
     *
     * @param pending clips still to be migrated; consumed from the front
     */
    private void migrateNext(final List<Clip> pending) {
        try {
            DebugLog.logWarningTag(TAG, "getclipmeta, pending: " + pending.size());
            // An empty list means every clip has been handled, which is reported as status 1
            // through reportError.
            if (pending.size() > 0) {
                final Clip nextClip = pending.get(0);
                // The head is removed before its request, so the done count includes the clip in
                // flight: with 5 clips, the first success reports 5 - 4 = 1 of 5.
                pending.remove(0);
                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, byte[] binaryData) {
                        if (binaryData != null) {
                            // Decoded with the platform default charset before being parsed as
                            // XML.
                            String metaData = new String(binaryData);
                            DebugLog.logWarningTag(TAG, "clip meta fetched:" + metaData);
                            Serializer serializer = new Persister();
                            try {
                                ClipRsp rsp = serializer.read(
                                        ClipRsp.class, metaData);
                                // The record is updated only when the response parses to a clip;
                                // otherwise the chain stops with status -1.
                                if (rsp != null && rsp.getClip() != null) {
                                    DebugLog.logWarningTag(TAG, "migrating.. " + rsp.getClip().getCategoryId() + " > " + rsp.getClip().getTitle());
                                    if (!StringUtils.isEmpty(metaData)) {
                                        nextClip.setClipMeta(metaData);
                                    }
                                    if (!StringUtils.isEmpty(rsp.getClip()
                                            .getCategoryId())) {
                                        nextClip.setCategoryId(rsp.getClip()
                                                .getCategoryId());
                                    }
                                    Dao<Clip, ?> clipDao = DatabaseHelperHolder.getInstance().getHelper().getClipDao();
                                    try {
                                        // A database failure is only logged, so progress is still
                                        // reported and the next clip is still requested.
                                        clipDao.createOrUpdate(nextClip);
                                    } catch (SQLException e) {
                                        DebugLog.logWarningTagWithError(TAG,
                                                "Failed to insert Clip item:"
                                                        + nextClip.getId(), e);
                                    }
                                    // Status 0 marks a progress step, as distinct from -1 for
                                    // failure and 1 for completion.
                                    reportProgress(0, total - pending.size(), total);

                                    // The next request starts from inside this callback rather
                                    // than from a loop, which keeps at most one request in flight.
                                    migrateNext(pending);
                                } else {
                                    reportError(-1, total - pending.size(), null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLog.logWarningTagWithError(TAG, "getclipmeta, e: ", e);
                                reportError(-1, total - pending.size(), e);
                            }
                        } else {
                            reportError(-1, total - pending.size(), null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers,
                                  byte[] binaryData, Throwable error) {
                        // The done count includes the clip that failed, and migration stops here.
                        reportError(-1, total - pending.size(), error);
                        DebugLog.logWarningTagWithError(TAG,
                                "getclipmeta - failed", error);
                        error.printStackTrace();
                    }
                };
                String clipId = nextClip.getId();
                // The call is asynchronous, so migrateNext returns before the handler runs.
                ClipRequests.requestClip("info",
                        ClipRequests.clipParams(clipId), handler);
            } else {
                // This also fires immediately when the database holds no clips, reporting
                // completion with a count of 0.
                reportError(1, total, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logWarningTag(TAG, "migrating my videos, exception: " + e);
        }
    }

    /**
     * report a failure (status -1) or the completion (status 1) to the listener
     */
    private void reportError(int status, int doneCount, Throwable e) {
        if (listener != null) {
            listener.onError(status, doneCount, e);
        }
    }

    /**
     * move on, calling listener
     */
    public void reportProgress(int status, int doneCount, int total) {
        if (listener != null) {
            listener.onProgress(status, doneCount, total);
        }
    }
}
