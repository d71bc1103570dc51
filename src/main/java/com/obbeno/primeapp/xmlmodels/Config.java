/*
 * Maps a root XML element with required status and timestamp attributes and a flat run of avp
 * children keyed by their a attribute. Simple XML reads it, and since it is strict by default,
 * unknown content fails.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class Config implements Serializable {

    @Attribute
    private String status;
    @Attribute
    private String timestamp;

    @ElementMap(entry = "avp", key = "a", attribute = true, inline = true)
    private AvpMap<String, String> avpMap;

    public AvpMap getAvpMap() {
        return avpMap;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }
}
