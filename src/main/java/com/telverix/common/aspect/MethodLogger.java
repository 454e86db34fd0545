package com.telverix.common.aspect;

import com.google.common.base.Joiner;

import java.lang.annotation.ElementType;
import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * Aspect for generating log entries for method calls. This aspect expects that you use slf4j as your logging facade.
 * Logging will only be performed if you have enabled that specific logging level for that logger.
 * <p>
 * Method call parameters are concatenated to end of logged message joined by ',' (comma).
 */
@Aspect
public class MethodLogger {
	/**
	 * The log message format. It will concatenate value using {@code className & "." & methodName & "(" & parameters & ")"}
	 */
	private static final String LOG_FORMAT = "{}.{}({})";
	/**
	 * We are using a comma and one space and 'null' as null placeholder
	 */
	private static final Joiner JOINER = Joiner.on(", ").useForNull("null");
	
	/**
	 * Creates advice for any method in class that has {@link Loggable} annotation.
	 * @param joinPoint method invocation info
	 * @param loggable logger type
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	@Around("@within(loggable) && execution(public * *+.*(..))")
	public Object logMethodCallsInLoggableType(ProceedingJoinPoint joinPoint, Loggable loggable) throws Throwable {
		// Passing TYPE lets logMethodCall skip this advice when the method carries its own
		// Loggable, so a method annotated at both levels is logged once.
		return logMethodCall(joinPoint, loggable, ElementType.TYPE);
	}
	
	/**
	 * Creates advice for any method that has {@link Loggable} annotation.
	 * @param joinPoint method invocation info
	 * @param loggable logger type
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	@Around("@annotation(loggable) && execution(public * *+.*(..))")
	public Object logLoggableMethodCall(ProceedingJoinPoint joinPoint, Loggable loggable) throws Throwable {
		// Method-level advice always logs, using the method's own level rather than the class's.
		return logMethodCall(joinPoint, loggable, ElementType.METHOD);
	}

	/**
	 * Creates advice for method call. It also tries to handle overriding of {@link Loggable} annotation
	 * @param joinPoint method invocation info
	 * @param loggable logger type
	 * @param elementType define method or type level
	 * @return whatever was returned by calling proceed
	 * @throws Throwable
	 */
	private Object logMethodCall(ProceedingJoinPoint joinPoint, Loggable loggable, ElementType elementType) throws Throwable {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method targetMethod = methodSignature.getMethod();
		
		// Reads the annotation from the method the signature resolves to. It is only compared
		// against null here; its level is never used.
		Loggable methodAnnotation = targetMethod.getAnnotation(Loggable.class);
		
		// When both the class and the method are annotated, both advices match the same call; the
		// type-level one stays silent so the entry is not written twice.
		if (methodAnnotation == null || elementType == ElementType.METHOD) {
			log(joinPoint, loggable.value());
		}
		
		// Proceeds whether or not anything was logged; return values and exceptions pass through
		// unchanged.
		return joinPoint.proceed();
	}

	
	/**
	 * Logs the method call with the given log level
	 * @param joinPoint method invocation info
	 * @param logLevel the log level to use for logging the message
	 */
	private void log(ProceedingJoinPoint joinPoint, LogLevel logLevel) {
		// The logger is named after the runtime target class, so enabling levels on a subclass's
		// logger controls its calls.
		Class<?> targetClass = joinPoint.getTarget().getClass();
		Logger logger = LoggerFactory.getLogger(targetClass);
		
		// Checked before joining arguments, so their toString calls are skipped when the level is
		// off.
		if (isLoggingEnabled(logger, logLevel)) {
			String className = targetClass.getSimpleName();
			String methodName = joinPoint.getSignature().getName();
			
			// Null arguments print as "null". For example, args (7, null, "x") log as "Foo.bar(7,
			// null, x)".
			String args = JOINER.join(joinPoint.getArgs());
			
			switch(logLevel) {
				case ERROR:
					logger.error(LOG_FORMAT, className, methodName, args);
					break;
				case WARN:
					logger.warn(LOG_FORMAT, className, methodName, args);
					break;
				case INFO:
					logger.info(LOG_FORMAT, className, methodName, args);
					break;
				case DEBUG:
					logger.debug(LOG_FORMAT, className, methodName, args);
					break;
				// TRACE lands here, as does any constant added to LogLevel without its own case.
				default:
					logger.trace(LOG_FORMAT, className, methodName, args);
					break;
			}
		}
	}

	/**
	 * Must keep the same case mapping as the switch in log, or a level could be checked against
	 * one threshold and written at another.
	 */
	private boolean isLoggingEnabled(Logger logger, LogLevel logLevel) {
		switch(logLevel) {
			case ERROR:
				return logger.isErrorEnabled();
			case WARN:
				return logger.isWarnEnabled();
			case INFO:
				return logger.isInfoEnabled();
			case DEBUG:
				return logger.isDebugEnabled();
			default:
				return logger.isTraceEnabled();
		}
	}
	
	/**
	 * Creates an advised proxy for the given target object
	 * @param target the target object to wrap
	 * @return an advised proxy version of the target object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createAdvisedProxy(T target) {
		// Wraps the target in a Spring proxy carrying only this aspect. Only calls made through
		// the returned proxy are advised.
		AspectJProxyFactory factory = new AspectJProxyFactory(target);
		factory.addAspect(MethodLogger.class);
		return (T) factory.getProxy();
	}
}
