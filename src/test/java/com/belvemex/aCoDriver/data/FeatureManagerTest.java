/*
 * Robolectric tests for the feature tiers that follow from BillingService purchase flags.
 * Purchases set before `Start.launch()` decide the tier that
 * `DataExchanger.featureManager.getFeatures()` reports. Pressing a status-bar field for 100 ms
 * shows a toast, while 600 ms opens an upgrade dialog. The purchase test records every event on
 * the event sink and expects FEATURES_CHANGED, then waits for a detection event that has all
 * detection flags on.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.billing.BillingService;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
    private ActivityController<ACoDriverActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Both purchase flags are cleared after each test, so the next test starts with nothing
        // bought.
        BillingService.setPurchased(FeatureManager.PRODUCT_MAIN, false);
        BillingService.setPurchased(FeatureManager.PRODUCT_EXTENDED, false);
    }

    @Test
    public void withNothingBoughtRoadAndCarsOfferTheUpgradeAndTheStoreRefuses() {
        controller = Start.launch();
        ACoDriverActivity activity = controller.get();
        // With no purchase, the tier is MAIN.
        assertEquals(FeatureManager.FeatureType.MAIN, DataExchanger.featureManager.getFeatures());

        // A short press on the cars field, 100 ms, answers with an upgrade toast instead of a
        // dialog.
        ButtonRowTest.press(activity.findViewById(R.id.status_bar_field_cars), 100);
        assertEquals(activity.getString(R.string.main_ui_button_upgrade_to_pro), ShadowToast.getTextOfLatestToast());

        // A long press on the road field, 600 ms, opens the upgrade offer dialog.
        ButtonRowTest.press(activity.findViewById(R.id.status_bar_field_road), 600);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_offer), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // `settle(0)` lets the purchase attempt run; because nothing was paid, it ends in the "not
        // paid" dialog.
        Start.settle(0);
        assertEquals(activity.getString(R.string.upgrade_not_paid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(FeatureManager.FeatureType.MAIN, DataExchanger.featureManager.getFeatures());
        // The road detection preference still reads true, with true also given as the default.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("doRoadDetection", true));
    }

    @Test
    public void theExtendedTierAloneLacksSignDetectionAndIsOfferedIt() {
        // The flag is set before launch, so the activity starts in the EXTENDED tier.
        BillingService.setPurchased(FeatureManager.PRODUCT_EXTENDED, true);
        controller = Start.launch();
        ACoDriverActivity activity = controller.get();
        assertEquals(FeatureManager.FeatureType.EXTENDED, DataExchanger.featureManager.getFeatures());
        ButtonRowTest.press(activity.findViewById(R.id.status_bar_field_signs), 100);
        // A short press on the signs field in the EXTENDED tier gives a toast saying the basic
        // features are needed.
        assertEquals(activity.getString(R.string.you_need_the_basic_features_to_enable_speed_sign_detection), ShadowToast.getTextOfLatestToast());
        ButtonRowTest.press(activity.findViewById(R.id.status_bar_field_signs), 600);
        assertEquals("the offer is for what the tier lacks", activity.getString(R.string.upgrade_offer_main), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aPurchaseSendsFeaturesChangedAndTurnsRoadAndCarDetectionOn() throws Exception {
        controller = Start.launch();
        final List<EventArgs> events = new CopyOnWriteArrayList<>();
        // Events are added to a CopyOnWriteArrayList, so the test thread can iterate the list
        // while delivery keeps adding.
        DataExchanger.eventSink.registerEventHandler(new IEventHandler() {
            @Override
            public boolean onEvent(EventArgs e) {
                events.add(e);
                return false;
            }
        });
        BillingService.setPurchased(FeatureManager.PRODUCT_MAIN, true);
        // Buying both products is expected to give the FULL tier.
        BillingService.setPurchased(FeatureManager.PRODUCT_EXTENDED, true);
        Start.settle(0);
        assertTrue(events.stream().anyMatch(e -> e instanceof SystemEventArgs && ((SystemEventArgs) e).systemEventType == SystemEventValue.SystemEventTypes.FEATURES_CHANGED));
        // The list is cleared here, so only events that follow the frame are searched for a
        // detection.
        events.clear();
        Start.frame();
        DetectionEventArgs detection = null;
        // This polls up to 100 times at 50 ms, about 5 s of real time; if several detection events
        // arrive, the last one in the list is kept.
        for (int i = 0; i < 100 && detection == null; i++) {
            Thread.sleep(50);
            for (EventArgs e : events) {
                detection = e instanceof DetectionEventArgs ? (DetectionEventArgs) e : detection;
            }
        }
        assertEquals(FeatureManager.FeatureType.FULL, DataExchanger.featureManager.getFeatures());
        // If no detection event arrived, `detection` is null and this line throws instead of
        // failing the assertion.
        assertTrue(detection.doRoadDetection && detection.doCarDetection && detection.doSignDetection);
    }
}
