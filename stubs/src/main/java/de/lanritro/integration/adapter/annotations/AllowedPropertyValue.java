/*
 * Stand-in for the integration server SDK (not to be had here): one allowed parameter value.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {

	String value();

	String displayName();
}
