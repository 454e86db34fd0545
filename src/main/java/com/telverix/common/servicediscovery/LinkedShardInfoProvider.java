/*
 * Combines per-organization shard connection details with a service discovery link.
 */
package com.telverix.common.servicediscovery;

public interface LinkedShardInfoProvider extends ShardInfoProvider, SDLinkProvider {

}
