/*
 * Checks that a class annotated with SingletonFactory and found by a package scan becomes one
 * singleton bean under the annotation's name, the same object whether fetched by name or by type.
 */
package com.telverix.common.spring.annotation;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SingletonFactoryTest {

	@SingletonFactory("clock")
	public static class Clock {
	}

	@Test
	public void annotatedClassIsOneSingletonBeanUnderItsName() {
		// Scanning this test's own package picks up the nested Clock class.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(getClass().getPackage().getName());
		try {
			assertTrue(context.isSingleton("clock"));
			assertSame(context.getBean("clock"), context.getBean(Clock.class));
			assertSame(context.getBean("clock"), context.getBean("clock"));
		} finally {
			context.close();
		}
	}
}
