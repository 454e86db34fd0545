/*
 * Concrete end of the self-typed builder: it creates one SlaveTransaction at construction, the
 * inherited with-methods fill it, and build returns it.
 */
package com.telverix.common.transactionlibrary.entity;

/**
 * Builder used to instantiate {@link SlaveTransaction} objects.
 */
public class SlaveTransactionBuilder extends SlaveTransactionBuilderBase<SlaveTransactionBuilder> {

    public static SlaveTransactionBuilder slaveTransaction() {
        return new SlaveTransactionBuilder();
    }

    public SlaveTransactionBuilder() {
        super(new SlaveTransaction());
    }

    /**
     * Makes no copy, so two build calls return one shared object that later with-calls still
     * change.
     */
    public SlaveTransaction build() {
        return getInstance();
    }
}
