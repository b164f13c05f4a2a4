/*
 * Stand-in for the integration server SDK (not to be had here): the copyright annotation.
 */
package de.lanritro;

public @interface Copyright {

	String value();
}
