/*
 * Handles Google Drive sign-in, sign-out and client setup for the shared cloud activity flow.
 * onCreate builds the sign-in options and tries a silent sign-in before the base class dispatches
 * the action, so gso and any cached account are ready. login opens the Google sign-in screen for a
 * result, and onActivityResult stores the account's id under the token key and closes.
 * initCloudClient wraps a Drive resource client for the account in CloudClientMemento, or
 * registers null when no account is available.
 */
package com.renrivex.activities.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renrivex.services.cloud.client.CloudClientMemento;
import com.renrivex.services.cloud.client.GoogleDriveClient;
import com.renrivex.util.CloudUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.Task;

/**
 * Provide login ability for Google Drive.
 */
@SuppressLint("RestrictedApi")
public class GoogleDriveActivity extends CloudActivity {

    /**
     * Matched in onActivityResult to recognise the sign-in result; any other request code is
     * ignored.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0;

    private GoogleSignInOptions gso;
    private GoogleSignInAccount googleSignInAccount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        cloudLoggedInKey = "googleDriveLoggedIn";
        userCloudTokenKey = "userGoogleDriveToken";
        // gso must exist before silentInit and before super.onCreate, since login and logout both
        // build clients from it.
        gso = configureGSO();
        googleSignInAccount = silentInit();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);

                // On a failed or cancelled sign-in nothing is stored, but the activity still
                // closes.
                if (resultCode == RESULT_OK && getAccountTask.isSuccessful()) {
                    googleSignInAccount = getAccountTask.getResult();
                    String accessToken = googleSignInAccount.getId();

                    CloudUtils.setLoggedIn(getApplicationContext(), cloudLoggedInKey, userCloudTokenKey, accessToken);
                }

                finish();
                break;

            default:
                return;
        }
    }

    @Override
    protected void login() {
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void logout() {
        CloudUtils.setLoggedOut(getApplicationContext(), cloudLoggedInKey, userCloudTokenKey);
        GoogleSignIn.getClient(this, gso).signOut();
        CloudClientMemento.resetCloudClient();
    }

    @Override
    protected void initCloudClient() {
        // Retries a silent sign-in when the attempt in onCreate produced no account.
        if (googleSignInAccount == null) {
            googleSignInAccount = silentInit();
        }

        GoogleDriveClient client = googleSignInAccount == null
                ? null
                : new GoogleDriveClient(this, Drive.getDriveResourceClient(this, googleSignInAccount));

        CloudClientMemento.initCloudClient(client);
    }

    private GoogleSignInOptions configureGSO() {
        // Requests the file and app-folder Drive scopes on top of the default sign-in.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
    }

    private GoogleSignInAccount silentInit() {
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        // Only a task that has already completed successfully counts; a still-pending task yields
        // null.
        Task<GoogleSignInAccount> task = client.silentSignIn();
        return task.isSuccessful() ? task.getResult() : null;
    }

}
