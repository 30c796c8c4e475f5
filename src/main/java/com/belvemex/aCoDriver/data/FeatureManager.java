/*
 * Keeps the current feature tier and offers upgrades. The tier is computed from BillingService at
 * construction, and the manager then registers itself as the purchases listener. Each purchase
 * change recomputes the tier and dispatches FEATURES_CHANGED only if the tier actually changed.
 * The purchase dialog reuses the activity's DialogHelper, so the context must be an
 * ACoDriverActivity.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.DialogInterface;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.DialogHelper;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.billing.BillingService;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

/**
 * The feature tier from what the billing service says was bought: MAIN (sign detection) without
 * purchases, EXTENDED (road and car detection) with the extended product alone, FULL with both.
 */
public class FeatureManager implements BillingService.PurchasesListener {
    public enum FeatureType {MAIN, EXTENDED, FULL}

    public static final String PRODUCT_MAIN = "main";
    public static final String PRODUCT_EXTENDED = "extended";

    private final Context context;
    /**
     * Volatile, so threads that read getFeatures see the latest value.
     */
    private volatile FeatureType features;

    public FeatureManager(Context context) {
        this.context = context;
        features = queryFeatures();
        BillingService.setPurchasesListener(this);
    }

    public FeatureType getFeatures() {
        return features;
    }

    private static FeatureType queryFeatures() {
        boolean extended = BillingService.isPurchased(PRODUCT_EXTENDED);
        // The main product alone gives MAIN, the same tier as no purchase: for example, main
        // bought but extended not makes extended false, which returns MAIN.
        if (extended && BillingService.isPurchased(PRODUCT_MAIN)) {
            return FeatureType.FULL;
        }
        return extended ? FeatureType.EXTENDED : FeatureType.MAIN;
    }

    @Override
    public void onPurchasesChanged() {
        FeatureType newFeatures = queryFeatures();
        if (newFeatures != features) {
            features = newFeatures;
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.FEATURES_CHANGED, newFeatures));
        }
    }

    /**
     * Offers the product the tier lacks: the basic features on EXTENDED, else the extended ones; the
     * answer of the purchase flow is told to the user.
     */
    public void showPurchaseOptionUserClick() {
        // Precondition: the context must be an ACoDriverActivity, or this cast throws
        // ClassCastException.
        final DialogHelper dialogHelper = ((ACoDriverActivity) context).dialogHelper;
        // The product offered is fixed when the dialog opens and captured for the click, even if
        // the tier changes before the user answers.
        final boolean offerMain = features == FeatureType.EXTENDED;
        // The dialog can be cancelled and has Buy and Cancel buttons but no neutral one.
        dialogHelper.ShowDialog(context.getString(R.string.upgrade), context.getString(offerMain ? R.string.upgrade_offer_main : R.string.upgrade_offer), true,
                context.getString(R.string.buy), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener also receives the Cancel click; only the positive
                        // button starts a purchase.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BillingService.launchPurchase(offerMain ? PRODUCT_MAIN : PRODUCT_EXTENDED, new BillingService.PurchaseResultListener() {
                                @Override
                                public void onPurchaseResult(String product, boolean purchased) {
                                    dialogHelper.ShowOkDialog(context.getString(R.string.upgrade),
                                            context.getString(purchased ? R.string.upgrade_done : R.string.upgrade_not_paid), true, null, R.drawable.symbol_exclamation);
                                    // Queries the tier again after the purchase flow, so a change
                                    // dispatches FEATURES_CHANGED here as well; an unchanged tier
                                    // dispatches nothing.
                                    onPurchasesChanged();
                                }
                            });
                        }
                    }
                }, null, false, true, R.drawable.symbol_help);
    }
}
