/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): told of changes to a service.
 */
package com.telverix.servicediscovery.listeners;

import com.telverix.servicediscovery.model.KnownService;

public interface ServiceChangeListener {

	void serviceChanged(KnownService service);

	void serviceUnavailable(KnownService service);
}
