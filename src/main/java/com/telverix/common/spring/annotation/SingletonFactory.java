package com.telverix.common.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Used for defining singletons.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
@Scope("singleton")
public @interface SingletonFactory
{
	/**
	 * Bean name for the singleton.
	 * 
	 * <p>
	 * Note: This is by default a conventional name derived from the full name of the class.
	 * 
	 * @return Bean name
	 */
	public String value() default "";
}
