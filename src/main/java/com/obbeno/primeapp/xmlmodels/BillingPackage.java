/*
 * Holds one billing package read from XML attributes by the Simple XML framework, which fills the
 * fields through the annotations and, since the root is not strict, ignores attributes it has no
 * field for. Every mapped attribute is optional, so a missing one leaves its field null. Several
 * name constants give the XML attribute name for fields whose Java name differs. The getters and
 * setters only read and write the fields, and msisdn is the one field set solely through its
 * setter.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing succeed when the element carries attributes or children that are not
 * declared here.
 */
@Root(strict = false)
public class BillingPackage implements Serializable {
    private static final String TAG = BillingPackage.class.getSimpleName();
    private static final String GATEWAY = "gateway";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IMG = "img";
    private static final String CAPTION = "caption";
    private static final String LENGTH = "length";
    private static final String PACKAGE_NAME = "carriername";
    private static final String REQ_HEADERS = "req.headers";
    private static final String MSISDN_URL = "msisdn.url";
    private static final String CG_IN_LOGO = "headerimg";
    private static final String CG_IN_THEME = "colortheme";
    private static final String CG_IN_BTN_TEXT = "subscribenowtext";
    private static final String CG_IN_DESCRIPTION_1 = "description1";
    private static final String CG_IN_DESCRIPTION_2 = "description2";
    private static final String CARRIERID = "carrierid";
    private static final String CG_REDIRECT = "cgredirect";
    private static final String CG_IN_BACKGROUND = "cgbgcolor";

    /**
     * Attributes without an explicit name are matched by field name, so this reads the gateway
     * attribute; required = false means an absent attribute leaves null instead of failing the
     * parse.
     */
    @Attribute(required = false)
    String gateway;
    @Attribute(required = false)
    String id;

    @Attribute(required = false)
    String name;
    @Attribute(required = false)
    String length;
    @Attribute(required = false)
    String carrierid;

    @Attribute(required = false)
    String img;
    @Attribute(required = false)
    String caption;
    /**
     * The XML attribute is carriername, not packageName, so changing the constant changes which
     * attribute is read.
     */
    @Attribute(name = PACKAGE_NAME, required = false)
    String packageName;

    /**
     * Dotted attribute names such as msisdn.url cannot be Java identifiers, so they are mapped
     * through the name parameter.
     */
    @Attribute(name = MSISDN_URL, required = false)
    String msisdnUrl;

    @Attribute(name = REQ_HEADERS, required = false)
    String reqHeaders;
    /**
     * This field has no annotation, so parsing never fills it and it stays null until setMsisdn is
     * called; it is not transient, so Java serialization still carries it.
     */
    private String msisdn;

    /**
     * The cg-prefixed fields read attributes named headerimg, colortheme, subscribenowtext,
     * description1, description2, cgredirect and cgbgcolor; their Java and XML names differ, so
     * check the constants when editing.
     */
    @Attribute(name = CG_IN_LOGO, required = false)
    String cgInLogo;

    @Attribute(name = CG_IN_THEME, required = false)
    String cgInTheme;

    @Attribute(name = CG_IN_BTN_TEXT, required = false)
    String cgInBtnText;

    @Attribute(name = CG_IN_DESCRIPTION_1, required = false)
    String cgInDescription1;

    @Attribute(name = CG_IN_DESCRIPTION_2, required = false)
    String cgInDescription2;

    @Attribute(name = CG_REDIRECT, required = false)
    String cgRedirect;

    @Attribute(name = CG_IN_BACKGROUND, required = false)
    String inCgBackground;


    /**
     * A no-argument constructor lets the framework create the instance before it sets the fields
     * by reflection.
     */
    public BillingPackage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCarrierid() {
        return carrierid;
    }

    public void setCarrierid(String carrierid) {
        this.carrierid = carrierid;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getMsisdnUrl() {
        return msisdnUrl;
    }

    public void setMsisdnUrl(String msisdnUrl) {
        this.msisdnUrl = msisdnUrl;
    }

    public String getReqHeaders() {
        return reqHeaders;
    }

    public void setReqHeaders(String reqHeaders) {
        this.reqHeaders = reqHeaders;
    }

    /**
     * Returns whatever setMsisdn last stored, or null on a freshly parsed instance.
     */
    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setCgRedirect(String cgRedirect) {
        this.cgRedirect = cgRedirect;
    }

    public String getCgRedirect() {
        return cgRedirect;
    }

    public void setCgInLogo(String cgInLogo) {
        this.cgInLogo = cgInLogo;
    }

    public String getCgInLogo() {
        return cgInLogo;
    }

    public void setCgInTheme(String cgInTheme) {
        this.cgInTheme = cgInTheme;
    }

    public String getCgInTheme() {
        return cgInTheme;
    }

    public void setCgInBtnText(String btnText) {
        this.cgInBtnText = btnText;
    }

    public String getCgInBtnText() {
        return cgInBtnText;
    }

    public void setCgInDescription1(String description1) {
        this.cgInDescription1 = description1;
    }

    public String getCgInDescription1() {
        return cgInDescription1;
    }

    public void setCgInDescription2(String description1) {
        this.cgInDescription2 = description1;
    }

    public String getCgInDescription2() {
        return cgInDescription2;
    }


    public String getInCgBackground() {
        return inCgBackground;
    }

    public void setInCgBackground(String inCgBackground) {
        this.inCgBackground = inCgBackground;
    }
}
