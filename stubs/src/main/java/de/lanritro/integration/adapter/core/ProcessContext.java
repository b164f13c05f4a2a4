/*
 * Stand-in for the integration server SDK (not to be had here): values kept for the running
 * process, across the calls of its adapters.
 */
package de.lanritro.integration.adapter.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProcessContext {

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private ProcessContext() {
	}

	public static Object get(String key) {
		return VALUES.get(key);
	}

	public static void set(String key, Object value) {
		VALUES.put(key, value);
	}

	public static void remove(String key) {
		VALUES.remove(key);
	}
}
