package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the container and search requests: one optional <container> inside <rsp>.
 */
@Root(name = "rsp", strict = false)
public class ContainerRsp implements Serializable {

    @Attribute(required = false)
    String status;

    @Element(name = "container", required = false)
    Container container;

    public Container getContainer() {
        return container;
    }

    @Override
    public String toString() {
        return "ContainerRsp{status=" + status + ", container="
                + (container == null ? null : container.getId() + " (" + container.getClip().size() + " clips)") + "}";
    }
}
