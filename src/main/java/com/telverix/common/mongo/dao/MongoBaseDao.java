/*
 * Base for MongoDB DAOs: subclasses supply the data source manager and database name, and
 * getTemplate wraps the manager's client in a BaseMongoTemplate for a named collection.
 */
package com.telverix.common.mongo.dao;

import com.telverix.common.mongo.BaseMongoTemplate;
import com.telverix.common.mongo.MongoDataSourceManager;
import com.telverix.common.mongo.models.BaseMongoEntity;
import com.mongodb.MongoClient;

import org.springframework.stereotype.Repository;

@Repository
public abstract class MongoBaseDao<T extends BaseMongoEntity> {


    protected abstract MongoDataSourceManager getDataSourceManager();

    private MongoClient getDataSource(Boolean useSlave) {
        return getDataSourceManager().getDataSource(useSlave);
    }

    /**
     * Always asks for the primary, never the slave, and builds a new template on each call while
     * sharing the cached client.
     */
    protected BaseMongoTemplate getTemplate(String collectionCamelName) {
        MongoClient dataSource = getDataSource(false);
        final String databaseName = getDatabase();
        return new BaseMongoTemplate(collectionCamelName, dataSource,databaseName);
    }

    protected abstract String getDatabase();

    protected abstract String getCollection();
}
