/*
 * Handles Dropbox login, logout and client setup for the shared cloud activity flow. login opens
 * the Dropbox OAuth2 screen. When the activity resumes after that screen, onResume reads the
 * returned token from Auth.getOAuth2Token, stores it with CloudUtils and closes. initCloudClient
 * builds a Dropbox API client from the stored token and registers it in CloudClientMemento.
 */
package com.renrivex.activities.cloud;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renrivex.R;
import com.renrivex.services.cloud.client.CloudClientMemento;
import com.renrivex.services.cloud.client.DropboxClient;
import com.renrivex.util.CloudUtils;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Provide login ability for Dropbox.
 */
public class DropboxActivity extends CloudActivity {

    /**
     * Set by login so that the onResume right after onCreate is skipped. The next onResume, when
     * the auth screen returns, stores the token and closes.
     */
    private boolean attemptedToLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        cloudLoggedInKey = "dropboxLoggedIn";
        userCloudTokenKey = "userDropboxToken";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String accessToken = Auth.getOAuth2Token();

        if (attemptedToLogin) {
            attemptedToLogin = false;
        } else {
            // With no token, nothing is stored and the activity just closes.
            if (accessToken != null) {
                CloudUtils.setLoggedIn(getApplicationContext(), cloudLoggedInKey, userCloudTokenKey, accessToken);
            }
            finish();
        }
    }

    @Override
    protected void login() {
        attemptedToLogin = true;
        Auth.startOAuth2Authentication(getApplication(), getString(R.string.dropbox_app_public_key));
    }

    @Override
    protected void logout() {
        CloudUtils.setLoggedOut(getApplicationContext(), cloudLoggedInKey, userCloudTokenKey);
        CloudClientMemento.resetCloudClient();
    }

    @Override
    protected void initCloudClient() {
        // Requests go through an OkHttp3-based requestor, with this class's name as the client
        // identifier.
        DbxRequestConfig config = DbxRequestConfig
                .newBuilder(getClass().getName())
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();

        DbxClientV2 client = new DbxClientV2(config, CloudUtils.getUserToken(getApplicationContext(), userCloudTokenKey));

        CloudClientMemento.initCloudClient(new DropboxClient(client));
    }

}
