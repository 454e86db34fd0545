/*
 * Stand-in for the maker's service-discovery client, which no registry serves: a small working
 * replacement written from the library's calls. Every lookup reads the registry anew (see Registry),
 * so a changed address or port is seen by the next call.
 */
package com.telverix.servicediscovery;

import com.telverix.servicediscovery.model.Key;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.model.SelectionPolicy;
import com.telverix.servicediscovery.services.AuthenticatedMongoDBService;
import com.telverix.servicediscovery.services.MySQLDBService;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceDiscovery {

	private static final ServiceDiscovery INSTANCE = new ServiceDiscovery();

	private static final Splitter LIST = Splitter.on(',').trimResults().omitEmptyStrings();

	public static ServiceDiscovery getInstance() {
		return INSTANCE;
	}

	public Service get(KnownService service) throws Exception {
		return get(service, null, null);
	}

	public Service get(KnownService service, Key key) throws Exception {
		return get(service, key, null);
	}

	public Service get(KnownService service, SelectionPolicy policy) throws Exception {
		return get(service, null, policy);
	}

	/**
	 * @return the first instance that serves the key (sharded services only) and carries the policy's tag, if any
	 */
	public Service get(KnownService service, Key key, SelectionPolicy policy) throws Exception {
		Properties registry = Registry.read();
		boolean sharded = Boolean.parseBoolean(registry.getProperty(service + ".sharded"));
		String tag = policy == null ? null : String.valueOf(policy.getExtraArgs()[0]);
		for (Service instance : getAll(service, registry)) {
			String prefix = service + "." + instance.getServiceInfo().getIdentifier();
			if (sharded && key != null && !LIST.splitToList(registry.getProperty(prefix + ".orgs", "")).contains(String.valueOf(key.getValue()))) {
				continue;
			}
			if (tag != null && !LIST.splitToList(registry.getProperty(prefix + ".tags", "")).contains(tag)) {
				continue;
			}
			return instance;
		}
		throw new Exception("No instance of service " + service + (key == null ? "" : " for key " + key.getValue())
				+ (tag == null ? "" : " tagged " + tag));
	}

	public Collection<Service> getAll(KnownService service) throws Exception {
		return getAll(service, Registry.read());
	}

	/**
	 * @return the identifier of the instance that serves each org of a sharded service
	 */
	public Map<Integer, String> getLookupPolicy(KnownService service) throws Exception {
		Properties registry = Registry.read();
		Map<Integer, String> lookup = Maps.newHashMap();
		for (Service instance : getAll(service, registry)) {
			String identifier = instance.getServiceInfo().getIdentifier();
			for (String orgId : LIST.split(registry.getProperty(service + "." + identifier + ".orgs", ""))) {
				lookup.put(Integer.valueOf(orgId), identifier);
			}
		}
		return lookup;
	}

	private List<Service> getAll(KnownService service, Properties registry) throws Exception {
		String instances = registry.getProperty(service + ".instances");
		if (instances == null) {
			throw new Exception("Service " + service + " is not in the registry " + Registry.RESOURCE);
		}
		boolean mongo = "mongodb".equals(registry.getProperty(service + ".type"));
		List<Service> all = Lists.newArrayList();
		for (String identifier : LIST.split(instances)) {
			all.add(mongo ? new AuthenticatedMongoDBService(service, identifier, registry)
					: new MySQLDBService(service, identifier, registry));
		}
		return all;
	}
}
