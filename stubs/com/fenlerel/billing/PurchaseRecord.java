// Stand-in for the billing service's record of one purchase (see BillingHelper).
package com.fenlerel.billing;

public class PurchaseRecord {
    private final String sku;

    PurchaseRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
