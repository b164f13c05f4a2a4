/*
 * Stand-in for the integration server SDK (not to be had here): the data types of adapter
 * parameters.
 */
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	ARRAY, BOOLEAN, FLOAT, INTEGER, STRING
}
