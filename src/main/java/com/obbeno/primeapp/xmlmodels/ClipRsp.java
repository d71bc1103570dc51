package com.obbeno.primeapp.xmlmodels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the clip info request: one optional <clip> inside <rsp>.
 */
@Root(name = "rsp", strict = false)
public class ClipRsp {

    @Element(name = "clip", required = false)
    Clip clip;

    public Clip getClip() {
        return clip;
    }
}
