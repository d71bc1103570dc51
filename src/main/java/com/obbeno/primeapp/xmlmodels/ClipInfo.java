/*
 * Holds one row of a clip's information as Simple XML reads it. Each attribute may be missing,
 * which leaves its field and getter null. Unknown attributes are ignored because strict is false.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One <item id=".." title=".." value=".."/> row of a clip's information.
 */
@Root(name = "item", strict = false)
public class ClipInfo implements Serializable {

    @Attribute(required = false)
    String id;
    @Attribute(required = false)
    String title;
    @Attribute(required = false)
    String value;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
