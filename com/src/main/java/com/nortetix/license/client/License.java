package com.nortetix.license.client;

import java.io.Serializable;

/** What the licence server confirmed about a licence key. Dates are epoch milliseconds, 0 when unset. */
public class License implements Serializable {
    private final int variant;
    private final int orderID;
    private final long expirationDate;
    private final long maxReleaseDate;
    private final long orderDate;

    public License(int variant, int orderID, long expirationDate, long maxReleaseDate, long orderDate) {
        this.variant = variant;
        this.orderID = orderID;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.orderDate = orderDate;
    }

    /** The edition the licence is for. */
    public int getVariant() {
        return variant;
    }

    public int getOrderID() {
        return orderID;
    }

    /** When the licence ends, or 0 when it does not. */
    public long getExpirationDate() {
        return expirationDate;
    }

    /** The newest release date the licence covers, or 0 for every release. */
    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    public long getOrderDate() {
        return orderDate;
    }

    @Override
    public String toString() {
        return "order " + orderID + ", variant " + variant;
    }
}
