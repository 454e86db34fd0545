/*
 * Writes entity documents into one named collection of one database through a given MongoClient,
 * and exposes raw finds and unordered bulk writes. Entities become BSON through toMongoDocument,
 * and each call looks up the database and collection by name on the client, so the template keeps
 * no state beyond the client and the two names.
 */
package com.telverix.common.mongo;

import com.telverix.common.mongo.models.BaseMongoEntity;
import com.google.common.collect.Lists;
import com.mongodb.MongoClient;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.FindIterable;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.WriteModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.repository.CrudRepository;

public class BaseMongoTemplate<T extends BaseMongoEntity, ID extends Serializable> implements CrudRepository<T, ID> {
	
    private final String m_collection;
    private MongoClient m_mongoClient;
    private String m_databaseName;
    private static Logger logger = LoggerFactory.getLogger(BaseMongoTemplate.class);

    public BaseMongoTemplate(String collectionCamelName, MongoClient mongoClient,String database) {
        m_collection = collectionCamelName;
        m_mongoClient = mongoClient;
        m_databaseName = database;
    }

    /**
     * Inserts the converted document; the entity returned is the argument itself, so an _id the
     * driver adds on insert lands only on the temporary Document.
     */
    public T save(T t) {
        final Document mongoDocument = t.toMongoDocument();
        m_mongoClient.getDatabase(m_databaseName).getCollection(m_collection).insertOne(mongoDocument);
        return t;
    }

    /**
     * Copies the iterable once into a list so it can be both converted and returned, then sends
     * every document in a single insertMany call.
     */
    public Iterable<T> save(Iterable<? extends T> iterable) {
        List<T> list = Lists.newArrayList(iterable);
        List<Document> mongoDocumentList = new ArrayList<>();
        for (T listItem : list) {
            mongoDocumentList.add(listItem.toMongoDocument());
        }
        m_mongoClient.getDatabase(m_databaseName).getCollection(m_collection).insertMany(mongoDocumentList);
        return list;
    }

    /**
     * Returns a lazy cursor over documents matching the criteria; nothing is read until it is
     * iterated.
     */
    public FindIterable<Document> find(Document criteria) {
        return m_mongoClient.getDatabase(m_databaseName).getCollection(m_collection).find(criteria);
    }

    /**
     * Sends all the write models in one bulk request and returns the driver's counts of what was
     * inserted, matched, modified and deleted.
     */
    public BulkWriteResult bulkWrite(List<WriteModel<Document>> requests)
    {
    	/*
    	 * Sets the bulk write ordering (true for ordered, false for unordered). 
    	 * If true, then when a write fails, the operation will return without executing the remaining writes. 
    	 * If false, the operation will continue with the remaining writes, if any. 
    	 * The default is true.
    	 */
    	BulkWriteOptions bulkWriteOperations = new BulkWriteOptions();
    	bulkWriteOperations.ordered(false);
    	return m_mongoClient.getDatabase(m_databaseName).getCollection(m_collection).bulkWrite(requests,bulkWriteOperations);
    }
    
    public T findOne(ID id) {
        return null;
    }

    public boolean exists(ID id) {
        return false;
    }

    public Iterable<T> findAll() {
        return null;
    }

    public long count() {
        return 0;
    }

    public void delete(ID id) {
    }

    public void delete(T t) {
    }

    public void delete(Iterable<? extends T> iterable) {
    }

    public void deleteAll() {
    }
}
