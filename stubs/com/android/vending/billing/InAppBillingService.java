/*
 * Stand-in for the store's in-app billing service (version 3) on a device whose user has bought
 * nothing: billing is supported, the products are those of catalogue.tsv beside this file, nothing
 * is owned, and the payment sheet (PurchaseActivity) closes without payment. Only test code sets
 * payer, which makes the user pay; the purchases so made are owned until consumed.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService implements IInAppBillingService {
    static final InAppBillingService INSTANCE = new InAppBillingService();
    /** A class-path resource beside this class. */
    private static final String CATALOGUE = "catalogue.tsv";
    private static final String[] FIELDS = {"productId", "type", "price", "price_amount_micros",
            "price_currency_code", "title", "description"};

    /** Pays for what the user buys: signs the purchase data and returns the signature. */
    public interface Payer {
        String sign(String purchaseData);
    }

    /** Null: the user closes the payment sheet without paying. Set by test code alone (StorePayer). */
    static volatile Payer payer;

    /** Owned purchases: item type, purchase data, signature, token. */
    private final List<String[]> owned = new ArrayList<>();

    private InAppBillingService() {
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (Map<String, Object> product : catalogue()) {
            if (product.get("type").equals(type)
                    && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(product.get("productId"))) {
                details.add(new JSONObject(product).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = new Bundle();
        for (Map<String, Object> product : catalogue()) {
            if (product.get("productId").equals(sku) && product.get("type").equals(type)) {
                Intent sheet = new Intent().setClassName(packageName, PurchaseActivity.class.getName())
                        .putExtra("packageName", packageName).putExtra("productId", sku)
                        .putExtra("type", type).putExtra("developerPayload", developerPayload);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        ActivityThread.currentApplication(), 0, sheet, PendingIntent.FLAG_UPDATE_CURRENT));
                answer.putInt("RESPONSE_CODE", 0);
                return answer;
            }
        }
        answer.putInt("RESPONSE_CODE", 4);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : owned) {
            if (purchase[3].equals(purchaseToken) && purchase[0].equals("inapp")) {
                owned.remove(purchase);
                return 0;
            }
        }
        return 8;
    }

    /**
     * The payment sheet's outcome for its intent: cancelled by the user (response 1), or, when
     * test code has set payer, the signed purchase, which is then owned.
     */
    synchronized Intent pay(Intent sheet) {
        Payer current = payer;
        if (current == null) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String token = UUID.randomUUID().toString();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", "GPA." + token);
        purchase.put("packageName", sheet.getStringExtra("packageName"));
        purchase.put("productId", sheet.getStringExtra("productId"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", sheet.getStringExtra("developerPayload"));
        purchase.put("purchaseToken", token);
        String data = new JSONObject(purchase).toString();
        String signature = current.sign(data);
        owned.add(new String[] {sheet.getStringExtra("type"), data, signature, token});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** The products of the catalogue file: one a line, tab-separated in the order of FIELDS. */
    private static List<Map<String, Object>> catalogue() {
        List<Map<String, Object>> products = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    InAppBillingService.class.getResourceAsStream(CATALOGUE), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = line.split("\t");
                if (line.startsWith("#") || values.length != FIELDS.length) {
                    continue;
                }
                Map<String, Object> product = new HashMap<>();
                for (int i = 0; i < FIELDS.length; i++) {
                    product.put(FIELDS[i], i == 3 ? (Object) Long.valueOf(values[i]) : values[i]);
                }
                products.add(product);
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("Store catalogue not readable: " + CATALOGUE, e);
        }
        return products;
    }
}
