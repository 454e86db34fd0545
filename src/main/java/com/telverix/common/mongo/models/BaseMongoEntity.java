/*
 * Lets each entity convert itself into the BSON Document that BaseMongoTemplate inserts.
 */
package com.telverix.common.mongo.models;

import org.bson.Document;

public abstract class BaseMongoEntity {
    public abstract Document toMongoDocument();
}
