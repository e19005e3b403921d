/*
 * Shows the app's settings screen and keeps its summaries, permission requests and cloud buttons
 * in step with the default shared preferences. The activity creates one SettingsFragment, keeps it
 * in a static field, and listens for preference changes. Each change is routed by key either to a
 * fragment method or to the static helpers that retitle the cloud auth button and enable or
 * disable the sync button. The fragment loads the preference XML, fills in summaries, wires click
 * listeners, and on attach queries billing inventory to show the current subscription and store
 * whether one exists. The cloud auth button's title and summary also act as state: the title picks
 * login or logout, and the summary picks which cloud activity gets the logout and sync actions.
 */
package com.renrivex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.R;
import com.renrivex.activities.cloud.DropboxActivity;
import com.renrivex.activities.cloud.GoogleDriveActivity;
import com.renrivex.activities.tutorial.FullTutorialActivity;
import com.renrivex.util.CloudUtils;
import com.renrivex.util.IabHelper;
import com.renrivex.util.IabResult;
import com.renrivex.util.Inventory;
import com.renrivex.util.Purchase;
import com.renrivex.util.SubscriptionUtil;
import com.common.speechtotext.SpeechToTextConverter;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; any int works
     * as long as both places use this constant.
     */
    private static final int CALL_PHONE_PERMISSION_REQUEST = 664;
    /**
     * Static so the static cloud helpers below can reach the fragment; each onCreate replaces it,
     * so it always points to the most recently created fragment.
     */
    private static SettingsFragment fragment;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new SettingsFragment();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy, so the listener lives exactly as long as
        // this activity.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Replacing into android.R.id.content makes the fragment fill the whole window without a
        // layout file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "savedDays":
                fragment.updateSavedDaysSummary();
                break;
            case "speech_language":
                fragment.updateLanguageSummary();
                break;
            case "shouldSavePhoneRecords":
                boolean shouldSavePhoneRecords = sharedPreferences.getBoolean(key, false);
                if (shouldSavePhoneRecords) {
                    // All three permissions must already be granted. If any one is missing, all
                    // three are requested together, and the answer arrives in
                    // onRequestPermissionsResult, which turns the option back off if anything was
                    // refused.
                    boolean permissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                                                 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                                                 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

                    if (!permissionGranted) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE},
                                                          CALL_PHONE_PERMISSION_REQUEST);
                    }
                }
                break;
            case "disableOtherApps":
                // this option can't be turned off, so it is switched back on
                boolean isChecked = sharedPreferences.getBoolean(key, true);
                if (!isChecked) {
                    // Writing true fires this listener again for the same key; on that second call
                    // the value is true, so this branch is skipped and the loop ends.
                    sharedPreferences.edit().putBoolean(key, true).apply();
                    // Sets the checkbox back on in the fragment as well.
                    fragment.checkDisableOtherApps();
                }
                break;
            case "dropboxLoggedIn":
                // Logged in means a logout title, the Dropbox summary and an enabled sync button;
                // logged out means the login title, the generic summary and a disabled sync
                // button.
                if (sharedPreferences.getBoolean(key, false)) {
                    updateCloudSettingsUI(R.string.cloud_logout_btn, R.string.cloud_auth_dropbox_btn_summary, true);
                } else {
                    updateCloudSettingsUI(R.string.cloud_auth_btn, R.string.cloud_auth_btn_summary, false);
                }
                break;
            case "googleDriveLoggedIn":
                // Same as the Dropbox case, but with the Google Drive summary, which later routes
                // logout and sync to GoogleDriveActivity.
                if (sharedPreferences.getBoolean(key, false)) {
                    updateCloudSettingsUI(R.string.cloud_logout_btn, R.string.cloud_auth_gdrive_btn_summary, true);
                } else {
                    updateCloudSettingsUI(R.string.cloud_auth_btn, R.string.cloud_auth_btn_summary, false);
                }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CALL_PHONE_PERMISSION_REQUEST:
                // Starts true only if at least one result came back, so an empty array (an
                // interrupted request) counts as a refusal.
                boolean permissionGranted = grantResults.length != 0;
                // if the permission is denied, then disable this feature
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (!permissionGranted) { // if denied or empty result, disable feature
                    // Writing false here fires onSharedPreferenceChanged with false, and that path
                    // requests nothing, so no new request loop starts.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putBoolean("shouldSavePhoneRecords", false)
                            .apply();
                    // Sets the checkbox off in the fragment as well.
                    ((CheckBoxPreference) fragment.findPreference("shouldSavePhoneRecords")).setChecked(false);
                }
        }
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * cloudLoggedIn is true when either Dropbox or Google Drive is logged in; it only enables or
     * disables the sync button.
     */
    private static void updateCloudSettingsUI(int authBtnTextRes, int authBtnSummaryRes, boolean cloudLoggedIn) {
        updateAuthBtnText(authBtnTextRes, authBtnSummaryRes);
        updateCloudSyncBtnState(cloudLoggedIn);
    }


    private static void updateAuthBtnText(int text, int summary) {
        // Looks the button up through the static fragment; if the preference is absent the update
        // is skipped silently.
        Preference authBtn = fragment.findPreference("cloud_auth_btn");

        if (authBtn != null) {
            authBtn.setTitle(text);
            authBtn.setSummary(summary);
        }
    }

    private static void updateCloudSyncBtnState(boolean isEnabled) {
        Preference cloudSyncBtn = fragment.findPreference("cloud_sync_btn");

        if (cloudSyncBtn != null) {
            cloudSyncBtn.setEnabled(isEnabled);
        }
    }

    /**
     * Builds the preference screen from XML and owns the billing query, the summaries and every
     * click handler; the activity calls its public update methods when a preference changes.
     */
    public static class SettingsFragment extends PreferenceFragment{

        /**
         * Created in updateAppSubscription; the callbacks check it for null before using it.
         */
        IabHelper mHelper;
        private static final String PREMIUM_SUBSCRIPTION_MONTHLY = "premium_subscription";
        private static final String PREMIUM_SUBSCRIPTION_YEARLY = "premium_subscription_year";
        private static final String PREMIUM_SUBSCRIPTION_LIFETIME = "lifetimesubs";

        /**
         * Checks purchases in the order monthly, yearly, lifetime, so the first one found sets the
         * summary; for example, a user owning both yearly and lifetime sees the yearly text. A
         * failed query leaves the summary and the stored flag untouched.
         */
        private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (mHelper == null){
                    return;
                }
                if (result.isFailure()){
                    return;
                }

                Purchase monthlyPurchase = inventory.getPurchase(PREMIUM_SUBSCRIPTION_MONTHLY);
                Purchase yearlyPurchase = inventory.getPurchase(PREMIUM_SUBSCRIPTION_YEARLY);
                Purchase lifetimePurchase = inventory.getPurchase(PREMIUM_SUBSCRIPTION_LIFETIME);

                String subscription;
                if (monthlyPurchase != null) {
                    subscription = getString(R.string.monthly_subscription);
                } else if (yearlyPurchase != null) {
                    subscription = getString(R.string.yearly_subscription);
                } else if (lifetimePurchase != null) {
                    subscription = getString(R.string.lifetime_subscription);
                } else {
                    subscription = getString(R.string.no_subscription);
                }

                Preference appSubscription = findPreference("pref_app_subscription");
                appSubscription.setSummary(subscription);
                // Tapping the subscription row opens PurchaseActivity; returning false leaves the
                // preference's default click handling in place.
                appSubscription.setOnPreferenceClickListener(pref -> {
                    Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(intent);
                    return false;
                });

                SharedPreferences sharedPreferences = getActivity()
                        .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Any purchase found gives a text other than no_subscription, so the flag is true
                // for all three purchase types.
                boolean hasUserSub = !getString(R.string.no_subscription).equals(subscription);
                // Stored in the named preference file, not the default preferences that the
                // activity listens to, so this write triggers no summary or cloud update.
                sharedPreferences.edit()
                        .putBoolean("hasUserSubscription", hasUserSub)
                        .apply();

            }
        };

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the update calls, because findPreference returns null until the XML
            // is loaded, and updateAppVersion uses the result without a null check.
            addPreferencesFromResource(R.xml.activity_settings);
            updateAppVersion();
            updateSavedDaysSummary();
            updateLanguageSummary();
            initCloudOptionsBtn();
            initSyncAndAuthBtns();

            // Only shows an explanatory toast; if the user still unchecks the box, the activity's
            // listener sets it back on.
            findPreference("disableOtherApps").setOnPreferenceClickListener(preference -> {
                Toast.makeText(getActivity(), R.string.settings_disable_other_apps_popup,
                        Toast.LENGTH_LONG).show();
                return false;
            });

            findPreference("shutDown").setOnPreferenceClickListener(preference -> {
                // finishAffinity closes this activity and every activity below it in the task that
                // shares its affinity.
                getActivity().finishAffinity();
                return false;
            });

            findPreference("showTutorial").setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), FullTutorialActivity.class));
                return false;
            });
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Runs before onCreate in the fragment lifecycle and creates a new billing helper on
            // every attach.
            updateAppSubscription();
        }

        private void updateAppVersion() {
            // Kept as the summary when the package lookup throws.
            String versionName = "unknown";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            Preference appVersion = findPreference("pref_app_version");
            appVersion.setSummary(versionName);
        }



        public void updateSavedDaysSummary() {
            Preference savedDays = findPreference("savedDays");
            if (savedDays != null) {
                // Shows the stored value, or the default_saved_day string when nothing is stored
                // yet.
                savedDays.setSummary(savedDays.getSharedPreferences().getString("savedDays", getActivity().getString(R.string.default_saved_day)));
            }
        }

        public void updateLanguageSummary() {
            Preference language = findPreference("speech_language");
            if (language != null) {
                // Falls back to the name of the US language constant when no language is stored.
                language.setSummary(language.getSharedPreferences().getString("speech_language", SpeechToTextConverter.Language.US.name));
            }
        }

        private void updateAppSubscription() {
            mHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            // Setup finishes asynchronously; inventory is queried only if setup succeeded and the
            // helper is still set. If a query is already running, the exception is swallowed and
            // the summary keeps its previous text.
            mHelper.startSetup(result -> {
                if (!result.isSuccess()){
                    return;
                }
                if (mHelper == null){
                    return;
                }
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            });
        }

        public void checkDisableOtherApps() {
            CheckBoxPreference disableOtherApps = (CheckBoxPreference) findPreference("disableOtherApps");
            // The cast assumes the XML declares this key as a CheckBoxPreference.
            disableOtherApps.setChecked(true);
        }

        private void updateRemainingPlayQuantity() {
            // Reads the named preference file, the same one the subscription flag is written to,
            // and shows the remaining play count as the summary.
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            findPreference("remainingPlayQuantity").setSummary(
                    String.valueOf(SubscriptionUtil.getInstance().getRemainingPlayCount(prefs)));
        }

        private void initSyncAndAuthBtns() {
            initCloudAuthBtn();
            initCloudSyncBtn();
            // Dropbox is checked first, so if both login flags are true the Dropbox state is
            // shown.
            if (CloudUtils.isLoggedIn(getActivity(), "dropboxLoggedIn")) {
                updateCloudSettingsUI(R.string.cloud_logout_btn, R.string.cloud_auth_dropbox_btn_summary, true);
            } else if (CloudUtils.isLoggedIn(getActivity(), "googleDriveLoggedIn")) {
                updateCloudSettingsUI(R.string.cloud_logout_btn, R.string.cloud_auth_gdrive_btn_summary, true);
            } else {
                updateCloudSettingsUI(R.string.cloud_auth_btn, R.string.cloud_auth_btn_summary, false);
            }
        }

        private void initCloudAuthBtn() {
            Preference cloudAuthBtn = findPreference("cloud_auth_btn");
            if (cloudAuthBtn != null) {
                cloudAuthBtn.setOnPreferenceClickListener(btn -> {

                    // The current title picks the action. After a logout the title is reset to the
                    // login text, so the next click opens the provider picker.
                    if (getString(R.string.cloud_auth_btn).equals(btn.getTitle())) {
                        processCloudLoginAction();
                    }

                    if (getString(R.string.cloud_logout_btn).equals(btn.getTitle())) {
                        processCloudLogoutAction();
                    }

                    return false;
                });
            }
        }


        private void initCloudOptionsBtn() {
            Preference cloudOptionsBtn = findPreference("cloudOptions");
        }

        /**
         * Keys are dialog row positions and must follow the order of the cloud_names array: row 0
         * opens Dropbox, row 1 opens Google Drive.
         */
        private static final Map<Integer, Class> CLOUD_ACTIVITY_MAP = new HashMap<Integer, Class>() {{
            put(0, DropboxActivity.class);
            put(1, GoogleDriveActivity.class);
        }};

        private void processCloudLoginAction() {
            // Icons are indexed by row position, so they must be in the same order as cloud_names
            // and CLOUD_ACTIVITY_MAP.
            final Integer[] cloudImgs = {R.drawable.dropbox_icon_micro, R.drawable.google_drive_icon_micro};
            String[] cloudNames = getActivity().getResources().getStringArray(R.array.cloud_names);
            ArrayAdapter<String> cloudAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, cloudNames) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(cloudImgs[position], 0, 0, 0);
                    // Converts 20 dp to pixels for the current screen density; on a screen with
                    // density 2.0 this gives 40 px.
                    textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics()));
                    return view;
                }
            };

            new AlertDialog.Builder(getActivity())
                    .setAdapter(cloudAdapter, (dialog, which) -> {
                        // which is the tapped row index; a row with no map entry gives null, and
                        // then startCloudActivityWithAction starts nothing.
                        startCloudActivityWithAction("cloudLogin", CLOUD_ACTIVITY_MAP.get(which));
                        dialog.dismiss();
                    })
                    .show();
        }

        private void processCloudLogoutAction() {
            // The provider is worked out from the summary before updateAuthBtnText resets it; in
            // the other order the summary would already be generic and the lookup would return
            // null.
            startCloudActivityWithAction("cloudLogout", getCloudActivityClassByAuthBtnSummary());
            updateAuthBtnText(R.string.cloud_auth_btn, R.string.cloud_auth_btn_summary);
        }

        private void initCloudSyncBtn() {
            Preference cloudSyncBtn = findPreference("cloud_sync_btn");
            if (cloudSyncBtn != null) {
                cloudSyncBtn.setOnPreferenceClickListener(btn -> {
                    // Sync goes to whichever provider the auth button's summary currently names.
                    startCloudActivityWithAction("cloudSync", getCloudActivityClassByAuthBtnSummary());
                    return false;
                });
            }
        }

        private void startCloudActivityWithAction(String action, Class activityClass) {
            // A null class means no provider could be identified, so nothing is started.
            if (activityClass != null) {
                Intent intent = new Intent(getActivity(), activityClass);
                // The action string tells the cloud activity whether to log in, log out or sync.
                intent.setAction(action);
                startActivity(intent);
            }
        }

        private Class getCloudActivityClassByAuthBtnSummary() {
            Class activityClass = null;
            Preference authBtn = fragment.findPreference("cloud_auth_btn");
            if (authBtn != null) {
                // String.valueOf turns a null summary into "null", which matches neither provider,
                // so the method returns null.
                String summary = String.valueOf(authBtn.getSummary());
                if (summary.equals(getString(R.string.cloud_auth_dropbox_btn_summary))) {
                    activityClass = DropboxActivity.class;
                } else if (summary.equals(getString(R.string.cloud_auth_gdrive_btn_summary))) {
                    activityClass = GoogleDriveActivity.class;
                }
            }
            return activityClass;
        }
    }
}
