/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): how an instance is chosen beside the key.
 */
package com.telverix.servicediscovery.model;

public final class SelectionPolicy {

	/**
	 * Chooses the instance that carries the tag given as the first extra argument
	 */
	public static final SelectionPolicy TAGGED = new SelectionPolicy(new Object[0]);

	private final Object[] extraArgs;

	private SelectionPolicy(Object[] extraArgs) {
		this.extraArgs = extraArgs;
	}

	/**
	 * @return a policy of this kind with the given arguments
	 */
	public SelectionPolicy setExtraArgs(Object... extraArgs) {
		return new SelectionPolicy(extraArgs);
	}

	public Object[] getExtraArgs() {
		return extraArgs;
	}
}
