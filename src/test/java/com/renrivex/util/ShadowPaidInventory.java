package com.renrivex.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only: the store answers that the user owns the monthly subscription. */
@Implements(Inventory.class)
public class ShadowPaidInventory {

    @Implementation
    public Purchase getPurchase(String sku) {
        return "premium_subscription".equals(sku) ? new Purchase() : null;
    }
}
