/*
 * Holds the values read from an XML document whose root has a required status attribute and
 * optional child elements for error, desc, tid, redirect, user and billing status, expiry,
 * message, billing gateway and billing partner. Simple XML fills them through the annotations, and
 * the accessors only read and write them.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BillingSubscribe implements Serializable {

    /**
     * This field is read from the billpartner element and billingGateway from billing_gateway; the
     * Java names differ, so keep the name parameters when renaming.
     */
    @Element(name = "billpartner", required = false)
    String billingPartner;

    /**
     * Unnamed elements match their field names, so renaming such a field changes which element is
     * read; any missing element leaves null.
     */
    @Element(required = false)
    String error;
    @Element(required = false)
    String desc;
    @Element(required = false)
    String tid;
    @Element(required = false)
    String redirect;

    @Element(required = false)
    String userstatus;

    @Element(required = false)
    String expiry;

    @Element(required = false)
    String bstatus;

    @Element(required = false)
    String message;

    @Element(required = false)
    String statusinfo;

    @Element(name = "billing_gateway", required = false)
    String billingGateway;

    /**
     * Parsing fails with an exception if the root has no status attribute.
     */
    @Attribute(name = "status", required = true)
    String status;

    /**
     * This field has no annotation, so parsing never fills it, and it stays null unless setCaption
     * is called.
     */
    HashMap<String, String> caption;


    public BillingSubscribe() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HashMap<String, String> getCaption() {
        return caption;
    }

    public void setCaption(HashMap<String, String> caption) {
        this.caption = caption;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }


    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }


    public String getUserstatus() {
        return userstatus;
    }

    public void setUserstatus(String userstatus) {
        this.userstatus = userstatus;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getBstatus() {
        return bstatus;
    }

    public void setBstatus(String bstatus) {
        this.bstatus = bstatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The accessor names use StatusInfo, while the field and the element are named statusinfo.
     */
    public String getStatusInfo() {
        return statusinfo;
    }

    public void setStatusInfo(String statusinfo) {
        this.statusinfo = statusinfo;
    }

    public String getBillingGateway() {
        return billingGateway;
    }

    public void setBillingGateway(String billingGateway) {
        this.billingGateway = billingGateway;
    }

    public String getBillingPartner() {
        return billingPartner;
    }

    public void setBillingPartner(String billingPartner) {
        this.billingPartner = billingPartner;
    }
}
