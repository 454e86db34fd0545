/*
 * Sets up the sharded factory for one fixed schema. schemaName serves as both data source name and
 * schema name, with a null submodule name and concurrency 5.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.servicediscovery.model.KnownService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class SingleC3p0DataSourceFactory extends ShardedDataSourceFactory {

	public SingleC3p0DataSourceFactory(String dbService, String schemaName){
		this(getKnownDbService(dbService), schemaName);
	}

	public SingleC3p0DataSourceFactory(KnownService dbService, String schemaName){

		super(dbService, schemaName, null, schemaName, new DefaultOrgIdResolver(), 5);
	}

	/**
	 * Org -1 is both the current org and the only org, so every lookup uses org -1's database
	 * config.
	 */
	private static class DefaultOrgIdResolver implements OrgIdResolver {

		private static final ArrayList<Integer> ORG_ID_LIST = Lists.newArrayList(-1);

		@Override
		public int getCurrentOrgId() {
			return -1;
		}

		@Override
		public List<Integer> getAllOrgIds() {
			return ORG_ID_LIST;
		}

	}
}
