/* Stand-in for the in-app billing helper (store not served): a store product's price. */
package com.renrivex.util;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
