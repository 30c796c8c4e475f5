package com.belvemex.aCoDriver.data;

import android.content.Context;

/**
 * SKELETON: the feature tiers from what the billing stand-in says was bought (issue 8).
 */
public class FeatureManager {
    public enum FeatureType {MAIN, EXTENDED, FULL}

    public FeatureManager(Context context) {
    }

    public FeatureType getFeatures() {
        return FeatureType.MAIN;
    }

    public void showPurchaseOptionUserClick() {
    }
}
