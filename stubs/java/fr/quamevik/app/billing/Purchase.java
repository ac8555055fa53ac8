// Stand-in for the app's legacy in-app billing helper's Purchase (missing from the first commit).
package fr.quamevik.app.billing;

/** One bought item. */
public class Purchase {
    private final String sku;
    private final String token;
    private final long purchaseTime;

    public Purchase(String itemType, String sku, String token, String orderId, long purchaseTime) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
