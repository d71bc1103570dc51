/*
 * Binds a page root element with an optional menu and a body; strict=false makes Simple XML skip
 * unknown elements and attributes.
 */
package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "page", strict = false)
public class HomePage implements Serializable {

	@Element(required = false) Menu menu;

	/**
	 * Required by default, so a page without body fails to deserialize.
	 */
	@Element Body body;

	public Menu getMenu(){
		return menu;
	}
	public void setMenu(Menu menu){
		this.menu=menu;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}
}
