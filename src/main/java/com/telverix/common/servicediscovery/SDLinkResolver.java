package com.telverix.common.servicediscovery;

/**
 * Fills a provider's connection fields in place from the discovery service. Nothing is returned;
 * the argument itself is updated.
 */
public interface SDLinkResolver {

	/**
	 * Resolves DB information like address, port, user name and password of a
	 * LinkedDBInfoProvider with the information obtained from the discovery
	 * service
	 * 
	 * @param sdLinkProvider
	 */
	public void resolve(LinkedDBInfoProvider sdLinkProvider);

	/**
	 * Resolves DB information like address, port, user name and password of a
	 * LinkedShardInfoProvider with the information obtained from the discovery
	 * service
	 * 
	 * @param sdLinkProvider
	 */
	public void resolve(LinkedShardInfoProvider sdLinkProvider);

}
