package com.telverix.common.aspect;

import com.google.common.base.Stopwatch;

import java.lang.annotation.ElementType;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aspect to measure time taken for method calls. Time taken will only be logged if
 * the {@link LogLevel#TRACE} is enabled for the class. Types and methods are
 * selected using the {@link Timed} annotation.
 * @see Timed
 */
@Aspect
public class MethodTimer {

	/**
	 * Creates advice for any method in class that has {@link Timed} annotation.
	 * @param joinPoint method invocation info
	 * @param timed configuration for this method call
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	@Around("@within(timed) && execution(public * *+.*(..))")
	public Object timeMethodCallsInTimedType(ProceedingJoinPoint joinPoint, Timed timed) throws Throwable {
		// TYPE lets timeMethodCall defer to a method-level Timed annotation, so such a call is
		// timed once.
		return timeMethodCall(joinPoint, timed, ElementType.TYPE);
	}
	
	/**
	 * Creates advice for any method that has {@link Timed} annotation.
	 * @param joinPoint method invocation info
	 * @param timed configuration for this method call
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	@Around("@annotation(timed) && execution(public * *+.*(..))")
	public Object timeTimedMethodCall(ProceedingJoinPoint joinPoint, Timed timed) throws Throwable {
		return timeMethodCall(joinPoint, timed, ElementType.METHOD);
	}

	/**
	 * Creates advice for method call. It also tries to handle overriding of {@link Timed} annotation
	 * @param joinPoint method invocation info
	 * @param timed configuration for this method call
	 * @param elementType define method or type level
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	private Object timeMethodCall(ProceedingJoinPoint joinPoint, Timed timed, ElementType elementType) throws Throwable {
		// The trace check comes first so untraced calls skip signature lookup and stopwatch
		// creation entirely.
		Class<?> targetClass = joinPoint.getTarget().getClass();
		Logger logger = LoggerFactory.getLogger(targetClass);
		
		// if not enabled we skip it
		if (!logger.isTraceEnabled()) { return joinPoint.proceed(); }

		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method targetMethod = methodSignature.getMethod();
		
		Timed methodAnnotation = targetMethod.getAnnotation(Timed.class);
		
		// The type-level advice steps aside when the method has its own Timed, leaving the timing
		// to the method-level advice.
		if (methodAnnotation != null && elementType != ElementType.METHOD) {
			return joinPoint.proceed();
		}
		
		
		Stopwatch stopwatch = new Stopwatch();
		try {
			stopwatch.start();
			
			return joinPoint.proceed();
		} finally {
			// Runs in finally, so a call that throws is still timed and logged. Micros divided by
			// 1000.0 give fractional ms, e.g. 1500 µs logs as 1.5ms.
			long elapsedMicros = stopwatch.stop().elapsed(TimeUnit.MICROSECONDS);
			
			logger.trace("{}.{}: Time taken {}ms", targetClass.getSimpleName(), joinPoint.getSignature().getName(), (elapsedMicros / 1000.0));
		}
	}
}
