/*
 * Stand-in for the integration server SDK (not to be had here): a configuration bean field that
 * the server fills, first with defaultValue (when it is not empty), then with the given value.
 */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {

	String displayName();

	String description();

	AdapterParameterDataType dataType();

	boolean optional() default false;

	String defaultValue() default "";
}
