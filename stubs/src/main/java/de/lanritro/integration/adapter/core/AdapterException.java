/*
 * Stand-in for the integration server SDK (not to be had here): checked adapter failure.
 */
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;
}
