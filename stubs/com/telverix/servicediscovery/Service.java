/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): one instance of a service as the registry lists it.
 */
package com.telverix.servicediscovery;

import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.ServiceInfo;

import java.util.Properties;

public class Service {

	private final KnownService serviceName;
	private final ServiceInfo serviceInfo;
	private final String address;
	private final int port;
	protected final Properties registry;
	protected final String prefix;

	protected Service(KnownService serviceName, String identifier, Properties registry) {
		this.serviceName = serviceName;
		this.serviceInfo = new ServiceInfo(identifier);
		this.registry = registry;
		this.prefix = serviceName + "." + identifier + ".";
		this.address = registry.getProperty(prefix + "address");
		this.port = Integer.parseInt(registry.getProperty(prefix + "port"));
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public KnownService getServiceName() {
		return serviceName;
	}

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}
}
