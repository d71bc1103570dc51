/*
 * Maps an XML document with a required status attribute and required inline avp entries, each
 * keyed by its a attribute, into an AvpMap, and getters return both.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BootstrapResponse implements Serializable {
    @Attribute
    private String status;

    @ElementMap(entry = "avp", key = "a", attribute = true, inline = true)
    private AvpMap<String, String> avpMap;

    public AvpMap getAvpMap() {
        return avpMap;
    }

    public String getStatus() {
        return status;
    }
}
