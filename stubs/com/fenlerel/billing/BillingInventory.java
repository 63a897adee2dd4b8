// Stand-in for the billing service's inventory (see BillingHelper): the purchases it reports and
// no SKU details, since no store prices are known.
package com.fenlerel.billing;

import java.util.List;

public class BillingInventory {
    private final List<PurchaseRecord> purchases;

    BillingInventory(List<PurchaseRecord> purchases) {
        this.purchases = purchases;
    }

    public PurchaseRecord getPurchase(String sku) {
        for (PurchaseRecord purchase : purchases) {
            if (sku != null && sku.equals(purchase.getSku())) {
                return purchase;
            }
        }
        return null;
    }

    public List<PurchaseRecord> getAllPurchases() {
        return purchases;
    }

    public SkuInfo getSkuInfo(String sku) {
        return null;
    }
}
