// Stand-in for the app's legacy in-app billing helper's Purchase (missing from the first commit).
package fr.quamevik.app.billing;

/** One bought item. */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String orderId;
    private final long purchaseTime;

    public Purchase(String itemType, String sku, String token, String orderId, long purchaseTime) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
