package com.obbeno.primeapp.xmlmodels;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The optional <menu> element of the home page; nothing reads its content.
 */
@Root(name = "menu", strict = false)
public class Menu implements Serializable {
}
