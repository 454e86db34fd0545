/*
 * Names the discovered service and the database type tag used to select it.
 */
package com.telverix.common.servicediscovery;

import com.telverix.servicediscovery.model.KnownService;

public interface SDLinkProvider {

	public KnownService getSDLinkService();

	public String getServiceDBType();
}
