/*
 * Checks the purchase and special-offer screens against their prices and a pressedBuy counter kept
 * in the com.renrivex.PREFERENCES file. Each opening of either screen raises the counter by one,
 * and the special offer's dialog text is chosen from it.
 */
package com.renrivex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PurchaseActivityTest
{
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        Device.install(new short[]{0});
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.renrivex.PREFERENCES", Context.MODE_PRIVATE);
    }

    private static String text(android.app.Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseScreenShowsPricesAndPurchaseEndsUnpaid()
    {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$2.99", text(activity, R.id.activity_purchase_banner_month_text));
        assertEquals("$19.99", text(activity, R.id.activity_purchase_banner_year_text));
        // Opening the screen counted one visit; each banner click starts a purchase that ends
        // unpaid and is logged under IabHelper, so two clicks give two such lines.
        assertEquals(1, prefs.getInt("pressedBuy", 0));

        activity.findViewById(R.id.activity_purchase_banner_year_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.activity_purchase_banner_month_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("IabHelper").stream()
                .filter(log -> log.msg.endsWith("ends unpaid.")).count());

        Robolectric.buildActivity(PurchaseActivity.class).setup();
        // A second opening raises the count to 2, which shows the banner clicks did not change it.
        assertEquals(2, prefs.getInt("pressedBuy", 0));
    }

    private String specialOfferMessage()
    {
        // Opens the offer screen once, checks the lifetime price and returns the message of the
        // latest dialog, the one the screen shows on opening.
        SpecialOfferActivity activity = Robolectric.buildActivity(SpecialOfferActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$49.99", text(activity, R.id.lifetime_offer_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void specialOfferMessageFollowsTheVisitCount()
    {
        // Starting from 3, three openings raise the count to 6, and the messages come in the order
        // chance 1, last chance 3 of 3, chance 2.
        prefs.edit().putInt("pressedBuy", 3).apply();
        assertEquals("Special offer, chance 1 of 3: lifetime access at a reduced price.", specialOfferMessage());
        assertEquals("Last chance (3 of 3): lifetime access at a reduced price.", specialOfferMessage());
        assertEquals("Special offer, chance 2 of 3: lifetime access at a reduced price.", specialOfferMessage());
        assertEquals(6, prefs.getInt("pressedBuy", 0));
    }
}
