package com.telverix.common.aspect;

/**
 * Log level wrapper to use with slf4j. A corresponding method in slf4j {@link Logger} must exists 
 * in order to be able to point to that log level
 */
public enum LogLevel {
	/**
	 * Use slf4j {@link Logger#error(String, Object...)} method to print out the message
	 */
	ERROR,
	/**
	 * Use slf4j {@link Logger#warn(String, Object...)} method to print out the message
	 */
	WARN,
	/**
	 * Use slf4j {@link Logger#info(String, Object...)} method to print out the message
	 */
	INFO,
	/**
	 * Use slf4j {@link Logger#debug(String, Object...)} method to print out the message
	 */
	DEBUG,
	/**
	 * Use slf4j {@link Logger#trace(String, Object...)} method to print out the message
	 */
	TRACE
}
