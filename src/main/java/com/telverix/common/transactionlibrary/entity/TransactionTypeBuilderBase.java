package com.telverix.common.transactionlibrary.entity;

/**
 * Self-typed base holding one TransactionType, created by the subclass and filled by chained
 * setters; each with-method casts this to GeneratorT so a chain returns the concrete builder and
 * can end in its build.
 */
class TransactionTypeBuilderBase<GeneratorT extends TransactionTypeBuilderBase<GeneratorT>> {
    private TransactionType instance;

    protected TransactionTypeBuilderBase(TransactionType aInstance) {
        instance = aInstance;
    }

    protected TransactionType getInstance() {
        return this.instance;
    }

    public GeneratorT withId(int aValue) {
        instance.setId(aValue);
        return (GeneratorT) this;
    }

    public GeneratorT withTransactionType(String aValue) {
        instance.setTransactionType(aValue);
        return (GeneratorT) this;
    }
}
