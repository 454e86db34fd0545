/*
 * Describes where one org's database lives: shard, host, port, database name and credentials.
 */
package com.telverix.common.jdbc.sharding;

import com.telverix.common.func.Function;

public interface DatabaseConfig {
    /**
     * Interface fields are implicitly public static final, so this is a shared function that maps
     * a config to its shard name.
     */
    static Function<DatabaseConfig, String> getShardName = new Function<DatabaseConfig, String>() {

        @Override
        public String apply(DatabaseConfig databaseConfig) {
            return databaseConfig.getShardName();
        }

    };

    int getId();

    int getOrgId();

    String getShardName();

    String getDatabase();

    String getHost();

    int getPort();

    String getUsername();

    String getPassword();
}
