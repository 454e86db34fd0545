/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): the sharding key, an org id.
 */
package com.telverix.servicediscovery.model;

public class Key {

	private final int value;

	public Key(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
