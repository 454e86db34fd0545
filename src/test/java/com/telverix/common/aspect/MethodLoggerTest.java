/*
 * Checks that a MethodLogger proxy logs each call of an @Loggable class on that class's logger.
 * The level comes from the method's own annotation when it has one, otherwise from the class's,
 * and calls below the logger's level leave no line.
 */
package com.telverix.common.aspect;

import static com.telverix.common.TestSupport.capture;
import static com.telverix.common.TestSupport.lines;
import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MethodLoggerTest {

	@Loggable(LogLevel.INFO)
	public static class Greeter {
		public String hello(String name, Integer times) {
			return "hello " + name;
		}

		@Loggable(LogLevel.DEBUG)
		public String bye(String name) {
			return "bye " + name;
		}
	}

	@Test
	public void logsCallsAtTheChosenLevelTheMethodsOwnWinning() {
		// With the logger at INFO, hello (INFO from the class) is logged with its arguments and
		// the null shown as "null", while bye (DEBUG from its own annotation) is dropped.
		ListAppender<ILoggingEvent> log = capture(Greeter.class, Level.INFO);
		Greeter greeter = MethodLogger.createAdvisedProxy(new Greeter());

		assertEquals("hello ann", greeter.hello("ann", null));
		assertEquals("bye ann", greeter.bye("ann"));
		assertEquals(Arrays.asList("INFO Greeter.hello(ann, null)"), lines(log));

		log = capture(Greeter.class, Level.DEBUG);
		greeter.bye("bob");
		assertEquals(Arrays.asList("DEBUG Greeter.bye(bob)"), lines(log));

		// At WARN even the INFO call of hello must leave nothing.
		log = capture(Greeter.class, Level.WARN);
		greeter.hello("cy", 1);
		assertEquals(Collections.emptyList(), lines(log));
	}
}
