/*
 * Plain bean that pairs an int id with the name of a transaction type; both are read and written
 * only through its getters and setters.
 */
package com.telverix.common.transactionlibrary.entity;

public class TransactionType {

    private int id;

    private String transactionType;

    public int getId() {
        return id;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
