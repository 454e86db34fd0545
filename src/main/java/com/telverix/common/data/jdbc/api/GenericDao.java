/*
 * Marker interface over an entity type; it declares no methods.
 */
package com.telverix.common.data.jdbc.api;

public interface GenericDao<T> {
	
}
