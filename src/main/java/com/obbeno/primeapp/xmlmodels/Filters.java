/*
 * Reads a category's filter choices with Simple XML. Each wrapped list is optional, so a getter
 * returns null when its wrapper element is absent, and otherwise returns the parsed list held in
 * the field.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A category's filter choices: <filters><languages><language/>..</languages><genres><genre/>..</genres></filters>.
 */
@Root(name = "filters", strict = false)
public class Filters implements Serializable {

    @ElementList(name = "languages", entry = "language", required = false)
    List<FilterItem> languages;

    @ElementList(name = "genres", entry = "genre", required = false)
    List<FilterItem> genres;

    /**
     * May be null; callers must check before looping.
     */
    public List<FilterItem> getLanguages() {
        return languages;
    }

    public List<FilterItem> getGenres() {
        return genres;
    }
}
