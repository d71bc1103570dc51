/*
 * Holds three optional XML attributes, sid, dev and since, each left null when absent.
 */
package com.obbeno.primeapp.xmlmodels;

import org.simpleframework.xml.Attribute;

public class Peer
{
    @Attribute(required = false)
    private String sid;
    @Attribute(required = false)
    private String dev;
    /**
     * Boxed Long keeps a missing attribute as null instead of zero.
     */
    @Attribute(required = false)
    private Long since;

    public String getSid()
    {
        return sid;
    }

    public void setSid(String sid)
    {
        this.sid = sid;
    }

    public String getDev()
    {
        return dev;
    }

    public void setDev(String dev)
    {
        this.dev = dev;
    }

    public Long getSince()
    {
        return since;
    }

    public void setSince(Long since)
    {
        this.since = since;
    }
}
