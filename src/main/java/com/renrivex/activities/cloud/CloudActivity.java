/*
 * Routes a cloud intent action to provider-specific login, logout or sync steps. Each step is
 * guarded by the logged-in flag stored under cloudLoggedInKey. Subclasses must assign both key
 * fields before calling super.onCreate, because onCreate reads them. Starting and stopping sync
 * passes an action string to CloudSyncService and then closes the activity.
 */
package com.renrivex.activities.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renrivex.services.cloud.CloudSyncService;
import com.renrivex.services.cloud.client.CloudClientMemento;
import com.renrivex.util.CloudUtils;

/**
 * Provide template for activities, which will work with clouds.
 */
public abstract class CloudActivity extends Activity {

    protected String cloudLoggedInKey;
    protected String userCloudTokenKey;

    protected void startSync() {
        // The cloud client is set up before the service is told to start.
        initCloudClient();
        startCloudService("cloudSyncStart");
        finish();
    }

    protected void stopSync() {
        CloudClientMemento.resetCloudClient();
        startCloudService("cloudSyncStop");
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();

        // Each branch needs both a matching action and the right login state; an action with the
        // wrong state does nothing here.
        if ("cloudLogin".equals(action) && !CloudUtils.isLoggedIn(getApplicationContext(), cloudLoggedInKey)) {
            login();
        }

        if ("cloudLogout".equals(action) && CloudUtils.isLoggedIn(getApplicationContext(), cloudLoggedInKey)) {
            // Logout clears the stored login state first, then stopSync resets the client and
            // tells the service to stop.
            logout();
            stopSync();
        }

        if ("cloudSync".equals(action) && CloudUtils.isLoggedIn(getApplicationContext(), cloudLoggedInKey)) {
            startSync();
        }
    }

    protected void startCloudService(String action) {
        Intent serviceIntent = new Intent(this, CloudSyncService.class);
        serviceIntent.setAction(action);
        startService(serviceIntent);
    }


    protected abstract void initCloudClient();

    protected abstract void login();

    protected abstract void logout();


}
