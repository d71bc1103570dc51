/*
 * ORMLite-persisted analytics event. The constructor builds a colon-delimited property string from
 * the event name and id, optional appliance details, and either caller properties or common device
 * info, and stamps the event with the current time. Rows are keyed by event id. isDuplicate and
 * isUpdated compare two events by id and time, and getEventKey hands out the id as the lookup key.
 */
package com.obbeno.primeapp.ormmodels;

import com.j256.ormlite.field.DatabaseField;

import unnamed.ApplianceManager;
import unnamed.DebugLog;
import com.loopj.android.http.RequestParams;
import unnamed.StringUtils;
import unnamed.ObbenoUtils;

public class Events {
    /**
     * Primary key column; isDuplicate calls equals on this value, so it must be set before that
     * comparison.
     */
    @DatabaseField(id = true, columnName = EVENT_ID, unique = true)
    private String eventId;

    @DatabaseField(columnName = EVENT_TIME)
    String eventTime;

    @DatabaseField(columnName = EVENT_PROPERTIES)
    String eventProperties;

    @DatabaseField(columnName = EVENT_NAME)
    String eventName;

    private RequestParams requestParams;


    /**
     * No-argument constructor that ORMLite uses to create an instance before it fills the
     * annotated fields from a row.
     */
    public Events() {
    }

    public Events(String eventId, String eventName, String eventProperties) {
        this.eventName = eventName;
        this.eventId = eventId;
        // The property string always begins with this prefix; for example, name "play" and id "42"
        // give "event:play:eventid:42".
        this.eventProperties = "event:" + eventName + ":eventid:"
                + this.eventId;

        // Each appliance detail is added only when appliance support is enabled and that value is
        // non-empty, under its own tag; for example, an id "A1" alone adds ":applianceid:A1".
        if (ApplianceManager.getInstance().isApplianceEnabled()) {
            ApplianceManager logger = ApplianceManager.getInstance();
            String applianceInfo = "";

            if ( !StringUtils.isEmpty(logger.getApplianceId()))
                applianceInfo = applianceInfo + ":applianceid:"
                        + logger.getApplianceId();
            if ( !StringUtils.isEmpty(logger.getApplianceLocation()))
                applianceInfo = applianceInfo + ":applianceloc:"
                        + logger.getApplianceLocation();
            if ( !StringUtils.isEmpty(logger.getApplianceVendor()))
                applianceInfo = applianceInfo + ":appliancevendor:"
                        + logger.getApplianceVendor();

            if ( !StringUtils.isEmpty(applianceInfo))
                this.eventProperties += applianceInfo;
        }
        // Milliseconds since the epoch, kept as a decimal string that isUpdated parses back with
        // Long.parseLong.
        eventTime = System.currentTimeMillis()+"";
        // This tests the constructor parameter, which shadows the field. Caller properties are
        // appended exactly as given, with no separator. Otherwise a colon and the common-info
        // string are added.
        if (eventProperties != null)
            this.eventProperties += eventProperties;
        else {

            this.eventProperties += ":"
                    + ObbenoUtils.buildCommonInfo().toString();
        }
        DebugLog.logWarningTag("Analytics##" , "New event created: " + eventName + " - " + eventId + "\n" + this.eventProperties );
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventProperties() {
        return eventProperties;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventProperties(String eventProperties) {
        this.eventProperties = eventProperties;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * True only when both the id and the creation time are equal; a null argument gives false.
     */
    public boolean isDuplicate(Events videos) {
        return videos != null && this.eventId.equals(videos.eventId) && this.eventTime.equals(videos.eventTime);
    }

    @Override
    public String toString() {
        // Logs the same summary it returns, so every call, implicit string conversion included,
        // writes a log line.
        DebugLog.logWarningTag("Analytics## Event- ", "event:" + eventName + ":eventid:"
                + eventId + ":time:" + eventTime );
        return "event:" + eventName + ":eventid:"
                + eventId + ":time:" + eventTime;
    }

    public String getEventKey() {
        String eventRepsentation = null ;
        try{
            eventRepsentation = eventId ;

        }catch (Exception e){

        }
        return eventRepsentation ;
    }

    /**
     * True only when this event's time is strictly later than the other's; for example, "2000"
     * against "1000" gives true. A null argument or an unparsable time leaves the result false,
     * because the exception is swallowed.
     */
    public boolean isUpdated(Events events){
        boolean isUpdated = false ;

        try{
            if(events != null)
                if(Long.parseLong(this.eventTime) >  Long.parseLong(events.getEventTime())){
                    isUpdated = true ;
                }

        }catch (Exception e){

        }

        return isUpdated ;
    }


    /**
     * Column names shared by the DatabaseField annotations above; changing a value changes the
     * stored schema.
     */
    private static final String EVENT_ID = "event_id" ;
    private static final String EVENT_TIME = "event_time" ;
    private static final String EVENT_PROPERTIES = "event_properties" ;
    private static final String EVENT_NAME = "event_name" ;
}
