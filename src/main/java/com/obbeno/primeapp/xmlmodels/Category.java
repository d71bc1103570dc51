/*
 * Maps a category element: a required id attribute, an optional title, a scroll direction and two
 * boolean flags, inline Container elements, optional filters, and inline item elements parsed as
 * Clip. Simple XML fills these by annotation. Unlike the other accessors, getClip creates and
 * stores an empty list when no items were read.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Category implements Serializable {

    /**
     * IS_COLLECTION and IS_EPISODIC double as attribute names below; the horizontal and vertical
     * values are for comparing with getScrollDirection, which returns the raw text or null.
     */
    public static final String IS_COLLECTION = "iscollection";
    private static final String SCROLL_DIRECTION = "scroll_direction";
    public static final String SCROLL_DIRECTION_HORIZONTAL = "horizontal";
    public static final String SCROLL_DIRECTION_VERTICAL = "vertical";
    public static final String IS_EPISODIC = "isepisodic";
    @Attribute
    String id;

    @Attribute(required = false)
    String title;

    @ElementList(inline = true)
    List<Container> container;

    @Element(name = "filters", required = false)
    Filters filters;

    @Attribute(name = SCROLL_DIRECTION, required = false)
    String scrollDirection;

    /**
     * An absent attribute leaves the primitive false, so a missing flag and an explicit false look
     * the same.
     */
    @Attribute(name = IS_COLLECTION, required = false)
    boolean isCollection;

    @Attribute(name = IS_EPISODIC, required = false)
    boolean episodic;

    /**
     * Replaces null with a new ArrayList and keeps it, so a category without items returns the
     * same empty list on every call, and items added to it persist.
     */
    public List<Clip> getClip() {
        if(clip == null){
            clip = new ArrayList<>();
        }
        return clip;
    }

    public void setClip(List<Clip> clip) {
        this.clip = clip;
    }

    @ElementList(entry = "item",inline = true,required = false)
    List<Clip> clip = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Container> getContainer() {
        return container;
    }

    public void setContainer(List<Container> container) {
        this.container = container;
    }

    public Filters getFilters() {
        return filters;
    }

    public void setFilters(Filters filters) {
        this.filters = filters;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean collection) {
        isCollection = collection;
    }

    public boolean isEpisodic() {
        return episodic;
    }

    public void setEpisodic(boolean episodic) {
        this.episodic = episodic;
    }
}
