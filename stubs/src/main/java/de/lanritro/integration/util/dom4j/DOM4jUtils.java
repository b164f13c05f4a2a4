/*
 * Stand-in for the integration server SDK (not to be had here): dom4j helpers.
 */
package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Element;

public final class DOM4jUtils {

	private DOM4jUtils() {
	}

	/**
	 * @return the child elements of the element.
	 */
	public static List<Element> elements(Element element) {
		return element.elements();
	}

	/**
	 * @return the child elements of the element with the given name.
	 */
	public static List<Element> elements(Element element, String name) {
		return element.elements(name);
	}
}
