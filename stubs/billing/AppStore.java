// Stand-in for the app store's in-app billing, which is not rebuilt here. It answers unpaid:
// nothing is bought and nothing is owned, unless a test's own call marks a product paid.
package billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppStore {
    private static final AppStore instance = new AppStore();
    private final Set<String> paid = new HashSet<>();
    private final List<String> owned = new ArrayList<>();

    public static AppStore getInstance() {
        return instance;
    }

    // for tests only: the store takes payment for this product from now on
    public synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    // the purchase's data (productId and payload) when the product is paid, else null
    public synchronized String buy(String productId, String payload) {
        if (!paid.contains(productId)) {
            return null;
        }
        try {
            String data = new JSONObject().put("productId", productId).put("payload", payload).toString();
            owned.add(data);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // the data of every purchase owned
    public synchronized List<String> ownedPurchases() {
        return new ArrayList<>(owned);
    }
}
