/*
 * Part of the service-discovery stand-in (see ServiceDiscovery). The registry is the classpath resource
 * servicediscovery.properties; a system property of the same key overrides an entry. Its keys, per service:
 *   SERVICE.type=mysql|mongodb, SERVICE.sharded=true|false, SERVICE.instances=id1,id2
 *   SERVICE.id.address, SERVICE.id.port, SERVICE.id.user, SERVICE.id.password,
 *   SERVICE.id.user.submodule, SERVICE.id.password.submodule,
 *   SERVICE.id.orgs=1,2 (which orgs the instance serves), SERVICE.id.tags=slave
 */
package com.telverix.servicediscovery;

import com.google.common.base.Throwables;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class Registry {

	public static final String RESOURCE = "servicediscovery.properties";

	private Registry() {
	}

	/**
	 * @return the registry as it is now
	 */
	public static Properties read() {
		Properties registry = new Properties();
		InputStream in = null;
		try {
			in = Resources.getResource(RESOURCE).openStream();
			registry.load(in);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		for (String key : registry.stringPropertyNames()) {
			registry.setProperty(key, System.getProperty(key, registry.getProperty(key)));
		}
		return registry;
	}
}
