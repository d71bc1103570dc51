/*
 * Wraps the optional clip element of an rsp response; getClip returns null when that element is
 * absent.
 */
package com.obbeno.primeapp.xmlmodels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "rsp", strict = false)
public class ClipLoadResponse {

	@Element(name = "clip", required = false)
    Clip clip;

	public Clip getClip() {
		return clip;
	}

	public void setClip(Clip clip) {
		this.clip = clip;
	}
}
