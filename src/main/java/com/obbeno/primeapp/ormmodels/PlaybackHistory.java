/*
 * Stored resume point for one clip. The clip link is the ORMLite primary key and last_duration
 * holds the saved position, and SimpleXML can read or write both fields as optional attributes.
 */
package com.obbeno.primeapp.ormmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

@DatabaseTable
public class PlaybackHistory implements Serializable {

    public static final String CLIP_LINK = "clip_link";
    public static final String LAST_DURATION = "last_duration";

    /**
     * Being the id, the link allows at most one history row per clip.
     */
    @DatabaseField(columnName = CLIP_LINK, id = true)
    @Attribute(required = false)
    String link;
    @DatabaseField(columnName = LAST_DURATION)
    @Attribute(required = false, name = PlaybackHistory.LAST_DURATION)
    int last_duration;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getLast_duration() {
        return last_duration;
    }

    public void setLast_duration(int last_duration) {
        this.last_duration = last_duration;
    }

}
