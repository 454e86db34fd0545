/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): a MongoDB instance.
 */
package com.telverix.servicediscovery.services;

import com.telverix.servicediscovery.Service;
import com.telverix.servicediscovery.model.KnownService;

import java.util.Properties;

public class AuthenticatedMongoDBService extends Service {

	public AuthenticatedMongoDBService(KnownService serviceName, String identifier, Properties registry) {
		super(serviceName, identifier, registry);
	}
}
