/*
 * Combines a single database's connection details with its service discovery link.
 */
package com.telverix.common.servicediscovery;

public interface LinkedDBInfoProvider extends DBInfoProvider, SDLinkProvider {

}
