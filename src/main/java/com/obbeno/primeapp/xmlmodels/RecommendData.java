package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The <data> element of a recommendation reply; nothing reads its content.
 */
@Root(name = "data", strict = false)
public class RecommendData implements Serializable {
}
