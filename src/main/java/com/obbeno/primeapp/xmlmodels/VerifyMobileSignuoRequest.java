/*
 * Models a verify root element whose content is a flat run of avp entries keyed by their a
 * attribute, read and set through its accessors.
 */
package com.obbeno.primeapp.xmlmodels;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "verify")
public class VerifyMobileSignuoRequest {

    @ElementMap( entry="avp", key="a", attribute=true, inline=true )
    private AvpMap<String, String > avpMap;

    public AvpMap<String, String> getAvpMap() {
        return avpMap;
    }

    public void setAvpMap(AvpMap<String, String> avpMap) {
        this.avpMap = avpMap;
    }
}
