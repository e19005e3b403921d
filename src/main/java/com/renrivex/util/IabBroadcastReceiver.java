/*
 * Turns each received broadcast into a PurchaseEvent posted on the default EventBus, through a
 * fixed internal listener; the Intent itself is never read. ACTION is the purchases-updated action
 * to register the receiver for.
 */
package com.renrivex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrivex.events.PurchaseEvent;

import org.greenrobot.eventbus.EventBus;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener = new IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            EventBus.getDefault().post(new PurchaseEvent());
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
