/*
 * Routes each intercepted method call to a transaction interceptor chosen per call: the target
 * object's own interceptor when its class implements TransactionInterceptorAware, else the
 * configured default interceptor, else an exception. The chosen interceptor runs the invocation
 * itself, and invoke never calls the superclass logic.
 */
package com.telverix.common.spring.transaction;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * Interceptor that delegates to the target's own transaction interceptor
 * when the target is {@link TransactionInterceptorAware}, otherwise to a
 * default interceptor.
 * 
 */
public class ProxyTransactionInterceptor extends TransactionInterceptor {

	private static final long serialVersionUID = 3534320084472235825L;
	
	private TransactionInterceptor defaultTransactionInterceptor;
	
	public ProxyTransactionInterceptor() {
		setTransactionAttributeSource(new AnnotationTransactionAttributeSource());		
	}
	
	/**
	 * Returns this so the call can be chained after construction; with no default set, calls on
	 * targets without their own interceptor end in the exception below.
	 */
	public ProxyTransactionInterceptor setDefaultTransactionInterceptor(
			TransactionInterceptor defaultTransactionInterceptor) {
		this.defaultTransactionInterceptor = defaultTransactionInterceptor;
		return this;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Class<?> targetClass;
		Object methodThis = invocation.getThis();
		if (methodThis != null) {
			// getTargetClass looks through an AOP proxy to the class behind it, so a proxied
			// target that implements the interface is still found.
			targetClass = AopUtils.getTargetClass(methodThis);
		} else {
			// A null this, as for a static method, leaves no target class and falls through to the
			// default.
			targetClass = null;
		}
		
		if (targetClass != null && TransactionInterceptorAware.class.isAssignableFrom(targetClass)) {
			return TransactionInterceptorAware.class.cast(methodThis).getTransactionInterceptor().invoke(invocation);
		} else if (defaultTransactionInterceptor != null) {
			return defaultTransactionInterceptor.invoke(invocation);
		}
		throw new IllegalAccessException("No transaction interceptor found for " + targetClass);
	}
}
