package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One language or genre choice. On a language, genre lists the ids of the genres it has; on a genre,
 * lang lists the ids of its languages.
 */
@Root(strict = false)
public class FilterItem implements Serializable {

    @Attribute(required = false)
    String id;

    @Attribute(required = false)
    String caption;

    @Attribute(required = false)
    String genre;

    @Attribute(required = false)
    String lang;

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getGenre() {
        return genre;
    }

    public String getLang() {
        return lang;
    }
}
