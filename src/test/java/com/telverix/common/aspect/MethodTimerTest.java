/*
 * Checks that the MethodTimer aspect, added through an AspectJProxyFactory, logs one "Time taken"
 * line at TRACE on the class's logger for each call of a @Timed class or method. Once that logger
 * is at DEBUG, it logs nothing.
 */
package com.telverix.common.aspect;

import static com.telverix.common.TestSupport.capture;
import static com.telverix.common.TestSupport.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

public class MethodTimerTest {

	@Timed
	public static class Clock {
		public int tick() {
			return 1;
		}

		@Timed
		public int tock() {
			return 2;
		}
	}

	@Test
	public void timesCallsAtTraceOnly() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new Clock());
		factory.addAspect(MethodTimer.class);
		Clock clock = factory.getProxy();

		ListAppender<ILoggingEvent> log = capture(Clock.class, Level.TRACE);
		assertEquals(1, clock.tick());
		assertEquals(2, clock.tock());
		// tick is timed through the class annotation and tock through both annotations, yet each
		// call gives exactly one line.
		assertEquals(2, lines(log).size());
		// The line itself is the assertion message, so a mismatch shows what was logged.
		assertTrue(lines(log).get(0), lines(log).get(0).matches("TRACE Clock\\.tick: Time taken [0-9.]+ms"));
		assertTrue(lines(log).get(1).startsWith("TRACE Clock.tock: Time taken "));

		log = capture(Clock.class, Level.DEBUG);
		clock.tick();
		assertEquals(0, lines(log).size());
	}
}
