package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A titled list of clips and playlists: a home row, a grid page, search results or recommendations.
 */
@Root(name = "container", strict = false)
public class Container implements Serializable {

    @Attribute(required = false)
    String id;

    @Attribute(required = false)
    String title;

    /**
     * Non-empty on the container that feeds a category's carousel.
     */
    @Attribute(required = false)
    String spotlight;

    @Attribute(required = false)
    String mode;

    @Attribute(required = false)
    String message;

    @Attribute(required = false)
    String category;

    @ElementList(entry = "item", inline = true, required = false)
    List<Clip> clip;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Never null: an empty container reads as an empty list.
     */
    public List<Clip> getClip() {
        if (clip == null) {
            clip = new ArrayList<Clip>();
        }
        return clip;
    }

    public void setClip(List<Clip> clip) {
        this.clip = clip;
    }

    public String getSpotlight() {
        return spotlight;
    }

    public String getMode() {
        return mode;
    }

    public String getMessage() {
        return message;
    }

    public String getCategory() {
        return category;
    }
}
