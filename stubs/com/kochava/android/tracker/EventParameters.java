// Stand-in for the attribution SDK's EventParameters (the SDK is not part of this build):
// collects the fields of one standard event for Feature.eventStandard.
package com.kochava.android.tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventParameters {

    private final EventType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public EventParameters(EventType type) {
        this.type = type;
    }

    public void userId(String userId) {
        values.put("user_id", userId);
    }

    public void currency(String currency) {
        values.put("currency", currency);
    }

    public void price(float price) {
        values.put("price", price);
    }

    public void orderId(String orderId) {
        values.put("order_id", orderId);
    }

    public void receiptId(String receiptId) {
        values.put("receipt_id", receiptId);
    }

    public void referralFrom(String referralFrom) {
        values.put("referral_from", referralFrom);
    }

    @Override
    public String toString() {
        return type + " " + values;
    }
}
