/*
 * Fills the connection fields of linked database and shard providers from a MySQL service found
 * through the ServiceDiscovery singleton. Each resolve skips a null provider and throws
 * IllegalStateException when the provider has no service link. Otherwise it looks the service up
 * plainly when the db type is null or DEFAULT_SERVICE_DB_TYPE, and through a tagged selection
 * policy for any other type. Shard lookups also pass the provider's organization id as the key.
 * Any failure during lookup or copying is logged and rethrown as IllegalStateException. As a
 * service change listener, it ignores changes and only logs unavailability.
 */
package com.telverix.common.servicediscovery;

import com.telverix.servicediscovery.ServiceDiscovery;
import com.telverix.servicediscovery.listeners.ServiceChangeListener;
import com.telverix.servicediscovery.model.Key;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.SelectionPolicy;
import com.telverix.servicediscovery.services.MySQLDBService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDLinkResolverImpl implements SDLinkResolver, ServiceChangeListener {

	private static final Logger LOG = LoggerFactory.getLogger(SDLinkResolverImpl.class);

	/**
	 * This db type value selects the untagged lookup and is treated the same as a null type.
	 */
	public static final String DEFAULT_SERVICE_DB_TYPE = "default";

	@Override
	public void resolve(LinkedShardInfoProvider sdLinkProvider) {

		if (sdLinkProvider == null) {
			return;
		}

		KnownService service = sdLinkProvider.getSDLinkService();

		if (service != null) {
			LOG.info("Resolving entity [" + sdLinkProvider + "] with service discovery link name [" + service + "]");

			try {
				MySQLDBService mysqlService = null;

				ServiceDiscovery discovery = ServiceDiscovery.getInstance();

				String dbType = sdLinkProvider.getServiceDBType();

				// Any other type goes through the tagged selection policy, with that type as its
				// argument.
				if (dbType == null || dbType.equals(DEFAULT_SERVICE_DB_TYPE)) {
					mysqlService = (MySQLDBService) discovery.get(service, new Key(sdLinkProvider.getOrgId()));
				} else {
					mysqlService = (MySQLDBService) discovery.get(service, new Key(sdLinkProvider.getOrgId()),
							SelectionPolicy.TAGGED.setExtraArgs(dbType));
				}

				// If the lookup returned null, the first getter throws, and the catch below wraps
				// the error as IllegalStateException.
				sdLinkProvider.setPrimaryDBPassword(mysqlService.getPassword());
				sdLinkProvider.setPrimaryIPAddress(mysqlService.getAddress());
				sdLinkProvider.setPrimaryDBPort(mysqlService.getPort());
				sdLinkProvider.setPrimaryDBUser(mysqlService.getUserName());

				// The secondary fields get exactly the same address, port, user and password as
				// the primary ones.
				sdLinkProvider.setSecondaryDBPassword(mysqlService.getPassword());
				sdLinkProvider.setSecondaryIPAddress(mysqlService.getAddress());
				sdLinkProvider.setSecondaryDBPort(mysqlService.getPort());
				sdLinkProvider.setSecondaryDBUser(mysqlService.getUserName());

				LOG.info("Entity after resolution [" + sdLinkProvider + "]");
			} catch (Exception e) {
				LOG.error("Resolution of service name [" + service + "] failed.", e);
				throw new IllegalStateException("Resolution of service name [" + service + "] failed.", e);
			}
		} else {
			// A provider without a service link counts as an error, unlike a null provider, which
			// is silently ignored.
			throw new IllegalStateException("Service discovery link found NULL for entity [" + sdLinkProvider + "]");
		}
	}

	@Override
	public void resolve(LinkedDBInfoProvider sdLinkProvider) {
		if (sdLinkProvider == null) {
			return;
		}

		KnownService service = sdLinkProvider.getSDLinkService();

		if (service != null) {
			LOG.info("Resolving entity [" + sdLinkProvider + "] with service discovery link name [" + service + "]");

			try {
				MySQLDBService mysqlService = null;

				ServiceDiscovery discovery = ServiceDiscovery.getInstance();

				String dbType = sdLinkProvider.getServiceDBType();

				if (dbType == null || dbType.equals(DEFAULT_SERVICE_DB_TYPE)) {
					// Unsharded lookups pass no organization key.
					mysqlService = (MySQLDBService) discovery.get(service);
				} else {
					mysqlService = (MySQLDBService) discovery.get(service, SelectionPolicy.TAGGED.setExtraArgs(dbType));
				}

				sdLinkProvider.setDBPassword(mysqlService.getPassword());
				sdLinkProvider.setIPAddress(mysqlService.getAddress());
				sdLinkProvider.setDBPort(mysqlService.getPort());
				sdLinkProvider.setDBUser(mysqlService.getUserName());

				LOG.info("Entity after resolution [" + sdLinkProvider + "]");
			} catch (Exception e) {
				LOG.error("Resolution of service name [" + service + "] failed.", e);
				throw new IllegalStateException("Resolution of service name [" + service + "] failed.", e);
			}
		} else {
			throw new IllegalStateException("Service discovery link found NULL for entity [" + sdLinkProvider + "]");
		}
	}

	@Override
	public void serviceChanged(KnownService service) {
		//No action
	}

	@Override
	public void serviceUnavailable(KnownService service) {
		// Only logs; providers that were already resolved keep the values they were given.
		LOG.warn("Service [" + service + "] has been marked unavailable by the discovery service. No acion is going to be taken on this.");
	}

}
