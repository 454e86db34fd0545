/*
 * Plain mutable record for one slave transaction: five int fields, a description and a
 * last-updated time. Each field is read by a getter and replaced by a setter, with no checks.
 * SlaveTransactionBuilderBase fills an instance through these setters.
 */
package com.telverix.common.transactionlibrary.entity;

import java.sql.Timestamp;

public class SlaveTransaction {

    /**
     * Int fields start at 0 and the two object fields at null until a setter runs, so an unset
     * value cannot be told apart from an explicit 0.
     */
    private int id;

    private int orgId;

    private int refId;

    private int clientId;

    private int typeId;

    private String description;

    /**
     * The setter stores the Timestamp it is given and the getter returns that same object, so
     * changes made to it elsewhere show up here.
     */
    private Timestamp lastUpdatedOn;

    public int getId() {
        return id;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getRefId() {
        return refId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDescription() {
        return description;
    }

    public Timestamp getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastUpdatedOn(Timestamp lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
