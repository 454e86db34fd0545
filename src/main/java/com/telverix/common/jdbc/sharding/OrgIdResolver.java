package com.telverix.common.jdbc.sharding;

import java.util.List;

public interface OrgIdResolver extends CurrentOrgIdResolver {
	
    /**
     * Every known org, in addition to the current one from getCurrentOrgId.
     */
    List<Integer> getAllOrgIds();

}
