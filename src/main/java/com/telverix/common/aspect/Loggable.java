package com.telverix.common.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the method-call or all of the method calls in the
 * class should be logged by {@link MethodLogger}. A method's own
 * annotation wins over its type's.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Loggable {
	/**
	 * @return the level the method calls are logged at
	 */
	LogLevel value();
}
