/*
 * Stand-in for the integration server SDK (not to be had here): the status an adapter reports
 * for its call; the runner reads which one was set.
 */
package de.lanritro.integration.adapter.core;

public class Status {

	public enum State {
		NOT_SET, OK, ERROR, TIMEOUT_EXCEED
	}

	private State state = State.NOT_SET;

	public void setOk() {
		state = State.OK;
	}

	public void setError() {
		state = State.ERROR;
	}

	public void setTimeoutExceed() {
		state = State.TIMEOUT_EXCEED;
	}

	public State getState() {
		return state;
	}
}
