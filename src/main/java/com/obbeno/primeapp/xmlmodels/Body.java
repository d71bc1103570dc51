package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The <body> of the home page: one <category> per home tab, in tab order.
 */
@Root(name = "body", strict = false)
public class Body implements Serializable {

    @ElementList(inline = true, required = false)
    List<Category> category;

    public List<Category> getCategories() {
        return category;
    }
}
