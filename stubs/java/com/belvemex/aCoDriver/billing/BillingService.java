package com.belvemex.aCoDriver.billing;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the app store's billing service, which can't be had here. Nothing can be paid
 * through it: a purchase flow always answers unpaid, and a product counts as bought only when a
 * test's own call to setPurchased says so.
 */
public class BillingService {
    public interface PurchasesListener {
        void onPurchasesChanged();
    }

    public interface PurchaseResultListener {
        void onPurchaseResult(String product, boolean purchased);
    }

    private static final Set<String> purchased = ConcurrentHashMap.newKeySet();
    private static volatile PurchasesListener purchasesListener;

    public static boolean isPurchased(String product) {
        return purchased.contains(product);
    }

    /** The app's one listener, told whenever what was bought changes. */
    public static void setPurchasesListener(PurchasesListener listener) {
        purchasesListener = listener;
    }

    /** The store's purchase flow: nothing is paid here, so the answer is always unpaid. */
    public static void launchPurchase(String product, PurchaseResultListener listener) {
        listener.onPurchaseResult(product, false);
    }

    /** For tests only: records (or takes back) a purchase and tells the listener. */
    public static void setPurchased(String product, boolean isPurchased) {
        if (isPurchased ? purchased.add(product) : purchased.remove(product)) {
            PurchasesListener listener = purchasesListener;
            if (listener != null) {
                listener.onPurchasesChanged();
            }
        }
    }
}
