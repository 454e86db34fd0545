/*
 * Holds one SlaveTransaction and exposes a chainable setter for each of its fields. The type
 * parameter is the subclass itself, so each with-method returns the concrete builder and a chain
 * can end in that subclass's build method.
 */
package com.telverix.common.transactionlibrary.entity;

import java.sql.Timestamp;

class SlaveTransactionBuilderBase<GeneratorT extends SlaveTransactionBuilderBase<GeneratorT>> {
    /**
     * Supplied once by the subclass constructor and never replaced; every with-call writes into
     * this same object.
     */
    private SlaveTransaction instance;

    protected SlaveTransactionBuilderBase(SlaveTransaction aInstance) {
        instance = aInstance;
    }

    protected SlaveTransaction getInstance() {
        return this.instance;
    }

    public GeneratorT withId(int aValue) {
        instance.setId(aValue);
        // Unchecked cast to the self type; it matches for SlaveTransactionBuilder, which passes
        // itself as GeneratorT.
        return (GeneratorT) this;
    }

    public GeneratorT withOrgId(int aValue) {
        instance.setOrgId(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withRefId(int aValue) {
        instance.setRefId(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withTypeId(int aValue) {
        instance.setTypeId(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withClientId(int aValue) {
        instance.setClientId(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withDescription(String aValue) {
        instance.setDescription(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withLastUpdatedOn(Timestamp aValue) {
        instance.setLastUpdatedOn(aValue);
        return (GeneratorT) this;
    }
}
