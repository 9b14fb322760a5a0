/*
 * Each alarm broadcast from AlertService stops any running CheckAlertService and starts a new one
 * with startForegroundService. The service's base onCreate answers that start with
 * startForeground.
 */
package com.bratevio.portilloavanza.Utils.alertas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class CheckAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;
        Log.e("CheckAlertReceiver", "onReceive");

        serviceIntent = new Intent(context, CheckAlertService.class);
        context.stopService(serviceIntent);
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
