/*
 * Keeps a single tracker that saves each new analytics event to the database, holds it in memory
 * by event key, and posts events to the server in batches. addEvent saves the event and hands it
 * to queueEvent, which files it as queued or realtime and starts a batch once enough queued events
 * exist or any realtime event waits, provided auth is done and no post is running. prepareBatch
 * moves realtime events first, then queued ones, into the in-flight map and records them as
 * reported; buildBatch joins their property strings and postBatch sends them. On success the
 * reported rows are deleted from the database, and a new batch starts if a realtime event arrived
 * during the post. reportPageView and reportDownload build the colon-delimited property strings
 * for two kinds of events.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.VideoSession;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Tracks analytics events and reports them. Pending events are loaded from the database when the auth state is set.
 */
public class AnalyticsTracker {

    /**
     * queueEvent starts a batch when eventsList reaches 4 entries, and prepareBatch stops filling
     * a batch only once it holds more than 4, so one batch can carry 5 events.
     */
    public final int batchSize = 4; // queued events needed to trigger a batch
    /**
     * Switch codes for storeEvent: 1 files into eventsList, 2 into realtimeEvents, 3 into
     * reportedEvents; as final ints set from literals they are constants and can serve as case
     * labels.
     */
    private final int typeQueued = 1;
    private final int typeRealtime = 2;
    private final int typeSent = 3;
    private static AnalyticsTracker instance = null;
    /**
     * Static and shared by all calls; buildBatch rebuilds it from scratch for each post, and a
     * successful post clears it.
     */
    private static StringBuilder batchBuilder = null;
    /**
     * All four maps are LinkedHashMaps, so batches take events in the order their keys were first
     * inserted or last replaced.
     */
    private Map<String, Events> eventsList;
    private Map<String, Events> realtimeEvents;
    /**
     * Holds the batch in flight; it is cleared only on success, so after a failure these events
     * are counted and resent with the next batch.
     */
    private Map<String, Events> eventsToSend;
    /**
     * Keys moved into any batch; their database rows are deleted only after a successful post.
     */
    private Map<String, Events> reportedEvents;
    /**
     * Set before a request goes out and reset on every outcome, so at most one batch is posted at
     * a time.
     */
    private boolean isPosting;
    private boolean authDone;
    /**
     * Set when a realtime event arrives during a post, so the success handler starts another batch
     * right away instead of waiting for the next queued event.
     */
    private boolean pendingReport;
    private AnalyticsTracker() {
        eventsList = new LinkedHashMap<>();
        realtimeEvents = new LinkedHashMap<>();
        eventsToSend = new LinkedHashMap<>();
        reportedEvents = new LinkedHashMap<>();
        isPosting = false;
        authDone = false;
        pendingReport = false;
    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static AnalyticsTracker getInstance() {
        AnalyticsTracker analyticsTracker = null;
        if (instance == null) {
            analyticsTracker = new AnalyticsTracker();
            instance = analyticsTracker;
        } else {
            analyticsTracker = instance;
        }
        return analyticsTracker;
    }
      public boolean isAuthDone() {
        return authDone;
    }

    /**
     * Every call reloads stored events, even with false; with false they are requeued but no batch
     * starts, because queueEvent checks isAuthDone.
     */
    public void setAuthDone(boolean authDone) {
        DebugLog.logWarningTag("Analytics#", "__setAuthDone " + authDone);
        this.authDone = authDone;
        loadFromDatabase();
    }

    private void loadFromDatabase() {
        DebugLog.logWarningTag("Analytics#", "loading from database");
        ArrayList<Events> dbEvents;
        try {
            // Any exception here, including a failed cast of the returned list, is logged and ends
            // the load, leaving events already requeued in place.
            dbEvents = (ArrayList<Events>) AnalyticsDbHelper.getInstance(ObbenoPrime.getInstance().getApplicationContext()).getEvents();
            for (Events event : dbEvents) {
                // Stored events are requeued as realtime, so once auth is done they go out in the
                // next batch without waiting for batchSize. Keys already queued, in flight or
                // awaiting deletion in memory are skipped.
                String eventKey = event.getEventKey();
                if (eventsList.containsKey(eventKey) || eventsToSend.containsKey(eventKey) || reportedEvents.containsKey(eventKey)) {
                    continue;
                }
                queueEvent(event, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarningTag("Analytics#","loading events from db, ex: " + ex);
        }
    }
     /**
      * A null event is ignored; the event is saved before queueing so it survives in the database
      * until deleteReported removes it after a successful post.
      */
     public void addEvent(Events event, boolean isRealtime) {
        if (event != null) {
            DebugLog.logWarningTag("Analytics#create", "addEvent - " + event.getEventName() + " - " + event.getEventId() + " - " + event.getEventProperties());
            AnalyticsDbHelper.getInstance(ObbenoPrime.getInstance().getApplicationContext()).saveEvent(event);
            queueEvent(event, isRealtime);
        }
    }

    public void queueEvent(Events event, boolean isRealTime) {
        if (isRealTime) {
            storeEvent(event, typeRealtime);
        } else {
            storeEvent(event, typeQueued);
        }
        DebugLog.logWarningTag("Analytics#", "__eventsList " + eventsList.size());
        DebugLog.logWarningTag("Analytics#", "__eventsListRealTime " + realtimeEvents.size());
        DebugLog.logWarningTag("Analytics#", "__isPostingInProgress " + isPosting);
        DebugLog.logWarningTag("Analytics#", "__isRealTime " + isRealTime);
        DebugLog.logWarningTag("Analytics#", "__isAuthDone " + isAuthDone());
        // Example: with 3 queued and no realtime events, a fourth queued event makes the size 4
        // and, with auth done and no post running, starts a batch; one realtime event starts one
        // at once. During a post, a realtime event sets pendingReport while queued ones just wait;
        // before auth, neither starts anything.
        if ((eventsList.size() >= batchSize || realtimeEvents.size() > 0) && (!isPosting) && isAuthDone()) {
            prepareBatch();
        } else if (isRealTime && isPosting) {
            pendingReport = true;
        }
    }

    private void prepareBatch() {
        // Cleared first because the batch built now takes the waiting realtime events.
        pendingReport = false;
        int realTimeListSize = realtimeEvents.size();
        DebugLog.logWarningTag("Analytics#realtime", "realTimeListSize " + realTimeListSize);
        DebugLog.logWarningTag("Analytics#", "listSize " + eventsList.size());
        if (realTimeListSize > 0) {
            // Iterates over a copy so entries can be removed from realtimeEvents inside the loop
            // without a ConcurrentModificationException.
            Map<String, Events> tmpEvents = new LinkedHashMap<>();
            tmpEvents.putAll(realtimeEvents);
            for (String eventId : tmpEvents.keySet()) {
                Events event = realtimeEvents.get(eventId);
                eventsToSend.put(eventId, event);
                realtimeEvents.remove(eventId);
                storeEvent(event, typeSent);
                // The size includes events left from a failed post, so fewer new events may be
                // taken.
                if (eventsToSend.size() > batchSize) {
                    break;
                }
            }
        }
        // Queued events fill in only while the batch holds fewer than 4. Example: 2 realtime and 6
        // queued events; the loop adds queued ones until the size reaches 5, so 3 move and 3 stay
        // in eventsList.
        if (eventsList.size() > 0 && eventsToSend.size() < batchSize) {
            Map<String, Events> tmpEvents = new LinkedHashMap<>();
            tmpEvents.putAll(eventsList);
            for (String eventId : tmpEvents.keySet()) {
                Events event = eventsList.get(eventId);
                eventsToSend.put(eventId, event);
                eventsList.remove(eventId);
                storeEvent(event, typeSent);
                if (eventsToSend.size() > batchSize) {
                    break;
                }
            }
        }
        DebugLog.logWarningTag("Analytics#realtime", "eventsToSendSize " + eventsToSend.size());
        // When nothing was moved, no request is made and isPosting stays false.
        if (eventsToSend.size() > 0) {
            buildBatch();
        }

    }

    /**
     * One event's properties per line, separated by CRLF: properties A and B become "A\r\nB"; null
     * entries are skipped.
     */
    private void buildBatch() {
        isPosting = true;
        batchBuilder = null;
        for (String eventId : eventsToSend.keySet()) {
            Events values = eventsToSend.get(eventId);
            if (values != null) {
                if (batchBuilder == null) {
                    batchBuilder = new StringBuilder();
                    DebugLog.logWarningTag("Analytics#", "added to batch " + values.toString());
                    batchBuilder.append(values.getEventProperties());
                } else {
                    DebugLog.logWarningTag("Analytics#", "added to batch. " + values.toString());
                    batchBuilder.append("\r\n").append(values.getEventProperties());
                }
                DebugLog.logWarningTag("Analytics#batch-updated", batchBuilder + "\n\n");
            }
        }
        postBatch();
    }

    private void postBatch() {

        try {
            // An empty builder means no request; isPosting is reset so later events can start a
            // batch.
            if (batchBuilder != null && (batchBuilder + "").length() >= 1) {
                DebugLog.logWarningTag("Analytics#reporting", "reporting\n" + batchBuilder + "\n");
                AnalyticsRequests.sendAnalyticsEvent(new String(batchBuilder), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        DebugLog.logWarningTag("Analytics#reporting", "reported successfully [response: " + (responseBody != null ? new String(responseBody) : ""));
                        // Order matters: the in-flight state is cleared and reported rows are
                        // deleted before reportPending may start the next batch.
                        batchBuilder = null;
                        isPosting = false;
                        eventsToSend.clear();
                        deleteReported();
                        reportPending();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String message = "";
                        try {
                            message = new String(responseBody, "utf-8");
                            DebugLog.logWarningTag("batchdebug", "addbatch failed: "  + message);
                        } catch (Exception ignoreEx) {
                        }
                        if (responseBody != null) {
                            DebugLog.logInfoTagWithError("Analytics#","couldn't report: " + new String(responseBody), error);
                        }
                        // Only the posting flag is reset here. The events stay in eventsToSend and
                        // in the database, and are not retried until another event is queued; the
                        // next batch is built afresh from eventsToSend.
                        isPosting = false;
                        DebugLog.logWarningTag("Analytics#", "EVENT posting enabled..");
                    }
                });

            } else {
                isPosting = false;
            }
        } catch (Exception ex) {
            // An exception while sending leaves eventsToSend intact, so those events go out with
            // the next batch that queueEvent starts.
            isPosting = false;
            ex.printStackTrace();
            DebugLog.logWarningTag("Analytics#", "couldn't report event - " + ex);
        }
        
    }

    /**
     * Runs only after a successful post; without pendingReport, queued events left in eventsList
     * wait for the next queueEvent call.
     */
    private void reportPending() {
        DebugLog.logWarningTag("Analytics#", "report pending events");
        try {
            if (pendingReport) {
                prepareBatch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarningTag("Analytics#", "report pending, ex: " + ex);
        }
    }

    /**
     * For queued and realtime events an existing key is replaced only when the new event isUpdated
     * against the held one; a sent event always replaces its key. Null events are ignored.
     */
    private void storeEvent(final Events event, int type) {
        switch (type) {
            case typeQueued:
                if (event != null) {
                    String eventKey = event.getEventKey();
                    if (eventsList.containsKey(eventKey)) {
                        Events eventInList = eventsList.get(eventKey);
                        if (event.isUpdated(eventInList)) {
                            // Removing before putting moves the replaced event to the end of the
                            // insertion order; a plain put would keep its old position.
                            eventsList.remove(eventKey);
                            eventsList.put(eventKey, event);
                        }
                    } else {
                        eventsList.put(eventKey, event);
                    }
                }
                break;
            case typeRealtime:
                if (event != null) {
                    String eventKey = event.getEventKey();
                    if (realtimeEvents.containsKey(eventKey)) {
                        Events eventInList = realtimeEvents.get(eventKey);
                        if (event.isUpdated(eventInList)) {
                            realtimeEvents.remove(eventKey);
                            realtimeEvents.put(eventKey, event);
                        }
                    } else {
                        realtimeEvents.put(eventKey, event);
                    }
                }
                break;
            case typeSent:
                if (event != null) {
                    String eventKey = event.getEventKey();
                    if (reportedEvents.containsKey(eventKey)) {
                        reportedEvents.remove(eventKey);
                    }
                    reportedEvents.put(eventKey, event);
                }
                break;
        }
    }

    public final void reportPageView(String pageId, String origin, String trigger, String parentSlotId, String clipId, int n,
            int rowPos, int colPos) {
        // Same report without extra parameters.
        reportPageView(pageId, origin, trigger, parentSlotId, clipId, n, rowPos, colPos, null);
    }

    public final void reportPageView(String pageId, String origin, String trigger, String parentSlotId, String clipId, int n,
            int rowPos, int colPos, Map<String, String> params) {
        DebugLog.logWarningTag("Analytics#", "Report pageviewed, pageid= " + pageId + " origin: " + origin + " trigger: " + trigger + " slot: " + parentSlotId + " cid: " + clipId + " n: " + n + " row: " + rowPos + " col: " + colPos);
        
        // An empty pageId reports nothing. Page id, origin, slot id and clip id are URL-encoded,
        // slot and clip id lowercased first; the trigger is appended as given or replaced by
        // DEFAULT_ALT when empty. Example: pageId p, trigger empty, n 0, row 2, col 3 gives
        // ":pageid:<encoded p>:trigger:" + DEFAULT_ALT + ":rowpos:2:colpos:3", then the common
        // info.
        if (!TextUtils.isEmpty(pageId)) {
            try {
                	StringBuilder eventInfo = new StringBuilder();
	                eventInfo.append(":pageid:" + ObbenoUtils.urlEncode(pageId));
	                if (!TextUtils.isEmpty(origin)) {
	                    eventInfo.append(":origin:" + ObbenoUtils.urlEncode(origin));
	                }
	                if (TextUtils.isEmpty(trigger)) {
	                    eventInfo.append(":trigger:" + TrackingConstants.DEFAULT_ALT);
	                } else {
	                    eventInfo.append(":trigger:" + trigger);
	                }
	                if (!TextUtils.isEmpty(parentSlotId)) {
	                    eventInfo.append(":slotid:" + ObbenoUtils.urlEncode(parentSlotId.toLowerCase()));
	                }
	                if (!TextUtils.isEmpty(clipId)) {
	                    eventInfo.append(":cid:" + ObbenoUtils.urlEncode(clipId.toLowerCase()));
	                }
	                // n is added only when positive; row and column positions are always added,
	                // even as 0.
	                if(n > 0) {
	                	eventInfo.append(":n:" + n);
	                }
	                eventInfo.append(":rowpos:" + rowPos);
	                eventInfo.append(":colpos:" + colPos);
	                try {
	                	if (params != null && !params.isEmpty()) {
	                		for (Map.Entry<String, String> param : params.entrySet()) {
	                			// Entries with a null key, a null value or a value whose text is
	                			// "null" are skipped; values are appended without encoding. An
	                			// exception here drops the remaining params but the event is still
	                			// reported.
	                			if (param.getKey() != null && !String.valueOf(param.getValue()).equals("null")) {
	                				eventInfo.append(":" + param.getKey() + ":" + param.getValue());
	                			}
	                		}
	                	}
	                } catch (Exception e) {
	                	
	                }
	                
	                eventInfo.append(":" + ObbenoUtils.buildCommonInfo());
	                String eventId = ObbenoUtils.generateUuid();
	                Events event = new Events(eventId, TrackingConstants.PAGE_VIEWED, eventInfo.toString());
	                // Page views are queued, not realtime, so they wait until a batch is started.
	                AnalyticsTracker.getInstance().addEvent(event, false);
            } catch(Exception ex) {
            	DebugLog.logWarningTag("Analytics#", "Report pageviewed, ex: " + ex);
            	ex.printStackTrace();
            }
        }
        
    }

       public final void reportDownload(final Clip clip, String state) {
        if (clip != null) {
            DebugLog.logWarningTag("Analytics#", "video download manager - report event - " + state + " >> " + clip.getTitle() + " status: " + clip.getDownloadStatus());
            try {
                
                String sessionId = ObbenoPrime.getInstance().getSessionId();
                String eventId = null;
                
                // Reuses the first stored session for this clip id, so repeated download events
                // for one clip share a session id and event id; otherwise a session is created
                // with the current session id and a fresh UUID.
                List<VideoSession> videoSessionList = DatabaseHelperHolder.getInstance().getHelper().getVideoSessionDao().queryForEq("video_id", clip.getId());
                
                if (videoSessionList != null && videoSessionList.size() > 0) {
                    sessionId = videoSessionList.get(0).getSessionId();
                    eventId = videoSessionList.get(0).getEventId();
                } else {
                    VideoSession videoSession = new VideoSession();
                    videoSession.setVideoId(clip.getId());
                    videoSession.setSessionId(sessionId);
                    eventId = ObbenoUtils.generateUuid();
                    videoSession.setEventId(eventId);
                    DatabaseHelperHolder.getInstance().getHelper().getVideoSessionDao().createIfNotExists(videoSession);
                }
                StringBuilder eventInfo = new StringBuilder();
                eventInfo.append(":cid:" + ObbenoUtils.urlEncode(clip.getId()));
                // Quality 1 is reported as hi, any other value as low.
                if (clip.getQuality() == 1) {
                    eventInfo.append(":quality:hi");
                } else {
                    eventInfo.append(":quality:low");
                }
                // A successful download is reported as complete; any other state by its lowercase
                // toString.
                if (clip.getDownloadStatus() == DownloadState.SUCCESSFUL) {
                    eventInfo.append(":status:complete");
                } else {
                    eventInfo.append(":status:" + clip.getDownloadStatus().toString().toLowerCase());
                }
                eventInfo.append(":" + ObbenoUtils.buildCommonInfo());
                Events event = new Events(eventId, state, eventInfo.toString());
                // Sent as realtime, so it goes out with the next batch that can start.
                AnalyticsTracker.getInstance().addEvent(event, true);
            } catch (Exception ex) {
                DebugLog.logWarningTag("Analytics#", "Unable to report saved, ex: " + ex);
                ex.printStackTrace();
            }
        }
        
    }

    /**
     * Called only after a successful post. A failed single delete is ignored so the rest still
     * run, and the map is cleared afterwards; a row left behind is requeued by the next
     * setAuthDone call.
     */
    private void deleteReported() {
        DebugLog.logWarningTag("Analytics#", "delete reported events " + reportedEvents);
        if (reportedEvents != null && !reportedEvents.isEmpty()) {
            try {
                for (String eventKey : reportedEvents.keySet()) {
                	try {
                    AnalyticsDbHelper.getInstance(ObbenoPrime.getInstance().getApplicationContext()).deleteEvent(eventKey);
                	} catch (Exception ex1) {
                		//ignore
                	}
                }
                reportedEvents.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
                DebugLog.logWarningTag("Analytics#", "exception while deleting events, ex: " + ex);
            }
        }
    }
}
