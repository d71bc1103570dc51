/*
 * Collects every section element found directly inside the enclosing element into a list, with no
 * wrapper element.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class Sections implements Serializable {

    /**
     * Optional, so with no section elements the list stays null rather than empty.
     */
    @ElementList(entry = "section", inline = true,required = false)
    private List<Section> selections;

    public List<Section> getSelections() {
        return selections;
    }

    public void setSelections(List<Section> selections) {
        this.selections = selections;
    }
}
