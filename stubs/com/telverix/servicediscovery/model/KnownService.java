/*
 * Part of the service-discovery stand-in (see ServiceDiscovery): the services the library and its tests look up.
 */
package com.telverix.servicediscovery.model;

import com.telverix.servicediscovery.Registry;

public enum KnownService {
	INTOUCH_DB_MYSQL_MASTER,
	INTOUCH_META_DB_MYSQL,
	INTOUCH_DB_MONGO;

	/**
	 * @return whether the registry says that the service's instances each serve some orgs
	 */
	public boolean isSharded() {
		return Boolean.parseBoolean(Registry.read().getProperty(name() + ".sharded"));
	}
}
