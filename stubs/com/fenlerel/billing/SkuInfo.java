// Stand-in for the billing service's details of one product (see BillingHelper); the stand-in
// inventory never has any.
package com.fenlerel.billing;

public class SkuInfo {
    private final String price;

    SkuInfo(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
