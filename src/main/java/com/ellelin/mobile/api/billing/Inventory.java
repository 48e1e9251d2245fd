/*
 * Collects what an inventory query returns: product details and owned purchases, each in a map
 * keyed by product id. IabHelper fills it through the package-private add methods, and callers
 * read it by id or by item type.
 */
package com.ellelin.mobile.api.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: product details and owned purchases, by id.
 */
public class Inventory {
  /**
   * In both maps, a later entry with the same id replaces the earlier one.
   */
  private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
  private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku) {
    return mSkuMap.get(sku);
  }

  public Purchase getPurchase(String sku) {
    return mPurchaseMap.get(sku);
  }

  public boolean hasDetails(String sku) {
    return mSkuMap.containsKey(sku);
  }

  /** The owned ids of the given item type. */
  public List<String> getAllOwnedSkus(String itemType) {
    List<String> result = new ArrayList<String>();
    for (Purchase p : mPurchaseMap.values()) {
      if (p.getItemType().equals(itemType)) {
        result.add(p.getSku());
      }
    }
    return result;
  }

  /**
   * Returns a new list, so changing it leaves the inventory unchanged.
   */
  public List<Purchase> getAllPurchases() {
    return new ArrayList<Purchase>(mPurchaseMap.values());
  }

  void addSkuDetails(SkuDetails d) {
    mSkuMap.put(d.getSku(), d);
  }

  void addPurchase(Purchase p) {
    mPurchaseMap.put(p.getSku(), p);
  }
}
