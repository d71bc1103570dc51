/*
 * Maps an XML document to header and description texts, a redirect page and title, per-language
 * captions and a list of BillingPackage entries, all optional, plus a status attribute that the
 * parse requires. Simple XML fills the fields from the annotations, and the accessors just expose
 * them. The list's accessors are named getBillingPackage and setBillingPackage, although the field
 * is packages.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BillingPackages implements Serializable {
    @Element(name = "header", required = false)
    String header;
    @Element(name = "description1", required = false)
    String description1;
    @Element(name = "description2", required = false)
    String description2;
    @Element(name = "description3", required = false)
    String description3;
    /**
     * Entries sit inside a packages wrapper element, and each becomes a BillingPackage; when the
     * wrapper is missing the field stays null, so callers of getBillingPackage must handle null.
     */
    @ElementList(name = "packages", required = false)
    List<BillingPackage> packages;
    /**
     * required = true makes parsing fail if the root lacks a status attribute; every other field
     * here is optional.
     */
    @Attribute(name = "status", required = true)
    String status;

    /**
     * Inline entries appear directly under the root, so caption lang="en" with the text Hello
     * yields the map entry en to Hello.
     */
    @ElementMap(entry = "caption", key = "lang", attribute = true, inline = true, required = false)
    HashMap<String, String> caption;

    @Element(name = "redirectpage", required = false)
    String redirectPage;
    @Element(name = "redirecttitle", required = false)
    String redirectTitle;

    public BillingPackages() {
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

    public List<BillingPackage> getBillingPackage() {
        return packages;
    }

    public void setBillingPackage(List<BillingPackage> packages) {
        this.packages = packages;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getDescription1() {
        return description1;
    }

    public void setDescription1(String description1) {
        this.description1 = description1;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public String getRedirectPage() {
        return redirectPage;
    }

    public void setRedirectPage(String redirectPage) {
        this.redirectPage = redirectPage;
    }

    public String getRedirectTitle() {
        return redirectTitle;
    }

    public void setRedirectTitle(String redirectTitle) {
        this.redirectTitle = redirectTitle;
    }

}
