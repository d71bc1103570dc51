package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One <section id=".." title=".."/> of a clip's recommendation sections.
 */
@Root(name = "section", strict = false)
public class Section implements Serializable {

    @Attribute(required = false)
    String id;

    @Attribute(required = false)
    String title;
}
