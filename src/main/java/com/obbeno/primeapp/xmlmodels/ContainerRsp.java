package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the container and search requests: one optional <container> inside <rsp>.
 */
@Root(name = "rsp", strict = false)
public class ContainerRsp implements Serializable {

    @Element(name = "container", required = false)
    Container container;

    public Container getContainer() {
        return container;
    }
}
