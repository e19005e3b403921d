/* Stand-in for Google's account chooser (Play services' sign-in screen): signs an account in as that screen does. */
package com.renrivex.device;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.drive.Drive;

import org.json.JSONException;

public final class GoogleAccounts {
    private GoogleAccounts() {
    }

    /** Saves the account in the sign-in store with the Drive scopes and returns the screen's result data. */
    public static Intent signIn(Context context, String id, String email) throws JSONException {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\": \"" + id + "\", \"email\": \"" + email + "\", "
                + "\"expirationTime\": \"" + (System.currentTimeMillis() / 1000 + 3600) + "\", \"obfuscatedIdentifier\": \"o" + id + "\", "
                + "\"grantedScopes\": [\"" + Drive.SCOPE_FILE.getScopeUri() + "\", \"" + Drive.SCOPE_APPFOLDER.getScopeUri() + "\"]}");
        zzp.zzd(context).zzc(new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_FILE).requestScopes(Drive.SCOPE_APPFOLDER).build(), account);
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
