/*
 * Stand-in for the integration server's licence check (not to be had here): an adapter that
 * needs a licence, and what the server does when there is none.
 */
package de.lanritro.integration.server.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresLicense {

	Reaction violationReaction();
}
