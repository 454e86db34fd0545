/*
 * Supplies the org id that the current caller is working for.
 */
package com.telverix.common.jdbc.sharding;

public interface CurrentOrgIdResolver {
    
	int getCurrentOrgId();
	
}
