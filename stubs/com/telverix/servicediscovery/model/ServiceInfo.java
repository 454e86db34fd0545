/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): what identifies an instance.
 */
package com.telverix.servicediscovery.model;

public class ServiceInfo {

	private final String identifier;

	public ServiceInfo(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
