/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): a MySQL instance with its credentials,
 * per submodule where the registry names them, else the instance's own.
 */
package com.telverix.servicediscovery.services;

import com.telverix.servicediscovery.Service;
import com.telverix.servicediscovery.model.KnownService;

import java.util.Properties;

public class MySQLDBService extends Service {

	public MySQLDBService(KnownService serviceName, String identifier, Properties registry) {
		super(serviceName, identifier, registry);
	}

	public String getUserName() {
		return registry.getProperty(prefix + "user");
	}

	public String getUserName(String submodule) {
		return registry.getProperty(prefix + "user." + submodule, getUserName());
	}

	public String getPassword() {
		return registry.getProperty(prefix + "password");
	}

	public String getPassword(String submodule) {
		return registry.getProperty(prefix + "password." + submodule, getPassword());
	}
}
