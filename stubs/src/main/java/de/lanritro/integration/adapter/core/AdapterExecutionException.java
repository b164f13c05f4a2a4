/*
 * Stand-in for the integration server SDK (not to be had here): failure of an adapter operation.
 */
package de.lanritro.integration.adapter.core;

public class AdapterExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdapterExecutionException(Throwable cause) {
		super(cause);
	}

	public AdapterExecutionException(String message) {
		super(message);
	}

	public AdapterExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
