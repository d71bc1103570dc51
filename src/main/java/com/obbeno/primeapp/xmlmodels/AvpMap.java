package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The attribute-value pairs of a request or reply (inline avp elements), in document order.
 */
public class AvpMap<K, V> extends LinkedHashMap<K, V> implements Serializable {
}
