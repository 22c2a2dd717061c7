/*
 * Wraps one product-details JSON string, keeping the raw text for toString and extracting
 * productId, type, price, title and description. optString supplies a default for a missing field
 * instead of throwing, while malformed JSON makes the constructor throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String type, String json) throws JSONException {
        this.sku = type;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
