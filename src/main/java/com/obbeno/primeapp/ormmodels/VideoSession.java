/*
 * Maps a video id, the primary key held in the video_id column, to a session id and an event id;
 * with no getter for the id, rows are read by looking them up under VIDEO_ID.
 */
package com.obbeno.primeapp.ormmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The analytics session and event id that every report about one clip reuses.
 */
@DatabaseTable
public class VideoSession {

    public static final String VIDEO_ID = "video_id";

    @DatabaseField(columnName = VIDEO_ID, id = true)
    String videoId;
    @DatabaseField
    String sessionId;
    @DatabaseField
    String eventId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
