/*
 * Tests the receivers behind subscription state. An hourly alarm scheduled at launch renews the
 * play-limit period kept in the "com.renrivex.PREFERENCES" shared preferences, and a
 * purchases-updated broadcast posts a PurchaseEvent on the default EventBus. fireAlarm finds that
 * alarm among Robolectric's scheduled alarms, sends it and drains the main looper. periodDays
 * measures the stored period, and onPurchase collects events while this instance is registered.
 */
package com.renrivex.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.renrivex.AppTestRunner;
import com.renrivex.device.Device;
import com.renrivex.events.PurchaseEvent;
import com.renrivex.util.IabBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SubscriptionReceiverTest
{
    private Application app;
    private SharedPreferences prefs;
    private final List<PurchaseEvent> events = new ArrayList<>();

    @Before
    public void setUp()
    {
        Device.install(new short[]{0});
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.renrivex.PREFERENCES", Context.MODE_PRIVATE);
    }

    @Subscribe
    public void onPurchase(PurchaseEvent event)
    {
        events.add(event);
    }

    /** Fires the hourly alarm the app scheduled at launch. */
    private void fireAlarm() throws Exception
    {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> SubscriptionReceiver.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        // The alarm must repeat every 3600000 ms, one hour.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long periodDays() throws Exception
    {
        // Dates are stored as zone-less local times in this pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The gap is divided by 86400000 ms per day and rounded, so a period shifted by an hour,
        // for example across a daylight-saving change, still counts as 7.
        return Math.round((format.parse(prefs.getString("playLimitEndDate", null)).getTime()
                - format.parse(prefs.getString("playLimitStartDate", null)).getTime()) / 86400000.0);
    }

    @Test
    public void hourlyAlarmRenewsOnlyAnExpiredPlayPeriod() throws Exception
    {
        String start = prefs.getString("playLimitStartDate", null);
        String end = prefs.getString("playLimitEndDate", null);
        // The app already stored a 7-day period at launch.
        assertEquals(7, periodDays());
        prefs.edit().putInt("subscriptionCounter", 12).apply();
        // While the period has not ended, the alarm must leave the counter and the end date
        // untouched.
        fireAlarm();
        assertEquals(12, prefs.getInt("subscriptionCounter", 0));
        assertEquals(end, prefs.getString("playLimitEndDate", null));

        // An end date long past marks the period as expired.
        prefs.edit().putString("playLimitEndDate", "2020-01-01T10:00:00.000").apply();
        fireAlarm();
        // Renewal resets subscriptionCounter to 0. The -1 default would show the key was removed
        // rather than reset.
        assertEquals(0, prefs.getInt("subscriptionCounter", -1));
        // The renewed period starts no earlier than the old one and again spans 7 days.
        assertTrue(prefs.getString("playLimitStartDate", "").compareTo(start) >= 0);
        assertEquals(7, periodDays());
    }

    @Test
    public void purchasesUpdatedBroadcastPostsPurchaseEvent()
    {
        // Registering lets onPurchase receive events. The finally block unregisters this instance,
        // so the bus does not keep it after the test, even when an assertion fails.
        EventBus.getDefault().register(this);
        try {
            app.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // One broadcast must give exactly one event.
            assertEquals(1, events.size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
