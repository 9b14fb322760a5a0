/*
 * IntentService base whose onCreate puts the service in the foreground through
 * AndroidOCompatibleService.runInForeground.
 */
package com.bratevio.portilloavanza.Utils.alertas;

import android.app.IntentService;

public abstract class AndroidOCompatibleIntentService extends IntentService {

    public AndroidOCompatibleIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidOCompatibleService.runInForeground(this);
    }
}
