package com.renrivex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renrivex.R;
import com.renrivex.util.SubscriptionUtil;

import java.util.GregorianCalendar;

/**
 * Fired hourly by SubscriptionUtil.scheduleJob: starts a new play period with a zero counter once
 * the current one has ended.
 */
public class SubscriptionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SubscriptionUtil subscriptionUtil = SubscriptionUtil.getInstance();
        if (subscriptionUtil.isExpired(sharedPreferences)) {
            subscriptionUtil.updatePlayPeriodLimitAndCounter(sharedPreferences,
                    GregorianCalendar.getInstance().getTime());
        }
    }
}
