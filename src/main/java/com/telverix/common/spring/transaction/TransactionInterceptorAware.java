package com.telverix.common.spring.transaction;

import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * Interface to be used by classes that have their own transaction
 * interceptors.
 * 
 */
public interface TransactionInterceptorAware {

	/**
	 * Get the proper interceptor for this class.
	 */
	TransactionInterceptor getTransactionInterceptor();
}
