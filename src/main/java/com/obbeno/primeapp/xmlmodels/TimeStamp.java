/*
 * Binds a response root element made of avp entries keyed by their a attribute, and defines string
 * constants naming keys for time values.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class TimeStamp implements Serializable {
	/**
	 * The lowercase names have the form of avp keys; the uppercase ones are separate names and are
	 * not used in this class.
	 */
	public static final String CURRENT_TIME = "currtime";
	public static final String AUTH_UPDATE_TIME = "authupdatetime";
	public static final String HOME_PAGE_UPDATE_TIME = "homepageupdatetime";
	public static final String AUTH_LAST_UPDATE_TIME_STAMP = "AUTH_LAST_UPDATE_TIME_STAMP";
	public static final String HOME_PAGE_LAST_UPDATE_TIME_STAMP = "HOME_PAGE_LAST_UPDATE_TIME_STAMP";

	@ElementMap( entry="avp", key="a", attribute=true, inline=true )
	private AvpMap<String, String> avpMap;

	public AvpMap<String, String> getAvpMap() {
		return avpMap;
	}

	public void setAvpMap(AvpMap<String, String> avpMap) {
		this.avpMap = avpMap;
	}
}
