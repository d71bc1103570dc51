/*
 * Binds an rsp root element with a required status attribute and a required data child read as
 * RecommendData; strict=false skips other content.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "rsp", strict = false)
public class RecommendRsp implements Serializable {

    /**
     * Leaves status and data null until read from XML or set.
     */
    public RecommendRsp() {
    }

    @Attribute
    String status;


    @Element(name = "data")
    RecommendData recommendData;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RecommendData getRecommendData() {
        return recommendData;
    }

    public void setRecommendData(RecommendData recommendData) {
        this.recommendData = recommendData;
    }

}
