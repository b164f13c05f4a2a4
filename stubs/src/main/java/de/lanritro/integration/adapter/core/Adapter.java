/*
 * Stand-in for the integration server SDK (not to be had here): the interface every adapter
 * implements.
 */
package de.lanritro.integration.adapter.core;

public interface Adapter {

	/**
	 * @return the bean the server fills with the adapter's parameters, or null for none.
	 */
	Object getConfigurationBean();

	void cleanup() throws AdapterException;

	/**
	 * Called before the first operation; only some adapters keep the status and action id.
	 */
	default void init(Status status, long actionId) throws AdapterException {
	}
}
