/*
 * Stand-in for the integration server's licence check (not to be had here): the reaction to a
 * missing licence. Log: the violation is logged and the adapter runs.
 */
package de.lanritro.integration.server.license;

public enum Reaction {
	Log
}
