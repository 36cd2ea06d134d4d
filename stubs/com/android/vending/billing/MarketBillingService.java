// Stand-in for the Play Store's billing service, which can't be had here. Billing is supported,
// nothing is held and every purchase is answered unpaid; only a test's own call to sell() makes
// the next request for an item paid, and only reset() forgets what was sold.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MarketBillingService {
    private static final Map<String, Integer> held = new HashMap<String, Integer>();
    private static final Set<String> forSale = new HashSet<String>();

    public static boolean checkBillingSupported() {
        return true;
    }

    /** The items held, with how many of each. */
    public static synchronized Map<String, Integer> restoreTransactions() {
        return new HashMap<String, Integer>(held);
    }

    /** How many of the item are held after the request; 0 when it went unpaid. */
    public static synchronized int requestPurchase(String productId) {
        if (!forSale.remove(productId)) {
            return 0;
        }
        Integer quantity = held.get(productId);
        held.put(productId, quantity == null ? 1 : quantity + 1);
        return held.get(productId);
    }

    /** For tests only: the next request for the item is paid. */
    public static synchronized void sell(String productId) {
        forSale.add(productId);
    }

    /** For tests only: forgets every sale. */
    public static synchronized void reset() {
        forSale.clear();
        held.clear();
    }
}
