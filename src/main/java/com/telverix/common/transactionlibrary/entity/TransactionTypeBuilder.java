/*
 * Concrete builder for TransactionType: it creates the target at construction, inherited withId
 * and withTransactionType set it, and build returns it.
 */
package com.telverix.common.transactionlibrary.entity;

/**
 * Builder used to instantiate {@link TransactionType} objects.
 */
public class TransactionTypeBuilder extends TransactionTypeBuilderBase<TransactionTypeBuilder> {

    public static TransactionTypeBuilder transactionType() {
        return new TransactionTypeBuilder();
    }

    public TransactionTypeBuilder() {
        super(new TransactionType());
    }

    /**
     * Makes no copy; the returned object is the builder's own.
     */
    public TransactionType build() {
        return getInstance();
    }
}
