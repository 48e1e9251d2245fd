/*
 * Stand-in for the Facebook SDK's AppEventsLogger. There is no server to send to: each event and
 * purchase is kept in logged, under the logger's application id, where tests read it.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    private static final List<String> logged = new ArrayList<>();
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Map<String, Object> values = new TreeMap<>();
        for (String key : parameters.keySet()) {
            values.put(key, parameters.get(key));
        }
        log(eventName + " " + values);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        log("purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    private void log(String event) {
        synchronized (logged) {
            logged.add(applicationId + ": " + event);
        }
    }
}
