// Stand-in for the TapTap SDK (not available here): the purchase event that
// TapTapEvent.logPurchasedEvent is handed. It keeps its six values and shows them in toString.
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapPurchasedEvent {

    private final String productId;
    private final String productName;
    private final int quantity;
    private final String currency;
    private final String refId;
    private final JSONObject properties;

    public TapTapPurchasedEvent(String productId, String productName, int quantity, String currency,
                                String refId, JSONObject properties) {
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.currency = currency;
        this.refId = refId;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "TapTapPurchasedEvent(" + productId + ", " + productName + ", " + quantity + ", "
                + currency + ", " + refId + ", " + properties + ")";
    }
}
