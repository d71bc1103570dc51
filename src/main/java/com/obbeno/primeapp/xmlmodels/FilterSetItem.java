/*
 * Holds a language and a genre pair, each as a display content string and an id, with no XML
 * annotations.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

public class FilterSetItem implements Serializable {


    String language_content;
    String genre_content;
    String language_id;
    String genre_id;

    /**
     * Arguments run language content, genre content, language id, genre id. All four are Strings,
     * so swapped arguments still compile and go unnoticed.
     */
    public FilterSetItem(String language_content, String genre_content, String language_id, String genre_id) {
        this.language_content = language_content;
        this.genre_content = genre_content;
        this.language_id = language_id;
        this.genre_id = genre_id;
    }

    public String getLanguage_content() {
        return language_content;
    }

    public void setLanguage_content(String language_content) {
        this.language_content = language_content;
    }

    public String getGenre_content() {
        return genre_content;
    }

    public void setGenre_content(String genre_content) {
        this.genre_content = genre_content;
    }

    public String getLanguage_id() {
        return language_id;
    }

    public void setLanguage_id(String language_id) {
        this.language_id = language_id;
    }

    public String getGenre_id() {
        return genre_id;
    }

    public void setGenre_id(String genre_id) {
        this.genre_id = genre_id;
    }
}
