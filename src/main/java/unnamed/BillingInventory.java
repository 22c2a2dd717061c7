/*
 * Holds SKU details and purchase records in two hash maps that are filled through the
 * package-private add methods and read back by key. Adding an entry with an existing key replaces
 * the earlier one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingInventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, PurchaseRecord> purchases = new HashMap<String, PurchaseRecord>();

    BillingInventory() {

    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public PurchaseRecord getPurchase(String productId) {
        return purchases.get(productId);
    }

    /**
     * Scans every stored purchase and collects the SKU of each one whose item type equals the
     * given type. It returns an empty list when none match.
     */
    List<String> getSkusByType(String type) {
        List<String> result = new ArrayList<String>();
        for (PurchaseRecord p: purchases.values()) {
            if (p.getItemType().equals(type)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails value) {
        skuDetails.put(value.getProductId(), value);
    }

    void addPurchase(PurchaseRecord value) {
        purchases.put(value.getSku(), value);
    }

}
