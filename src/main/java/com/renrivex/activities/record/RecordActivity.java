/*
 * Shows recordings in four tabs (feed, calls, meetings and watch) on one RecyclerView with a
 * shared search field, and handles the per-record actions sent back by the two adapters. A tab
 * click swaps which text watcher sits on the search field, so later edits rerun that tab's
 * provider query, and the result replaces the list's adapter. Billing setup in onCreate fills
 * subscriptionPurchased, which tryConvertToText checks before running speech-to-text on a single
 * background executor. Photo picking goes through the pickPhotoCallback field: an action stores it
 * and launches the gallery picker, and onActivityResult runs and clears it.
 */
package com.renrivex.activities.record;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.activities.CalendarActivity;
import com.renrivex.activities.EditActivity;
import com.renrivex.activities.PurchaseActivity;
import com.renrivex.activities.SpecialOfferActivity;
import com.renrivex.activities.tutorial.FeedTutorialActivity;
import com.renrivex.adapters.FeedAdapter;
import com.renrivex.adapters.RecordAdapter;
import com.renrivex.models.records.FeedRecord;
import com.renrivex.models.records.Record;
import com.renrivex.players.FeedRecordPlayer;
import com.renrivex.util.BuildAudioForShareTask;
import com.renrivex.util.BuildVideoForShareTask;
import com.renrivex.util.IabHelper;
import com.renrivex.util.Purchase;
import com.common.speechtotext.SpeechToTextConverter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RecordActivity extends AppCompatActivity
        implements View.OnClickListener, FeedAdapter.ClickListener, RecordAdapter.ClickListener {
    private static final boolean IN_APP_BILLING_LOGS_ENABLED = true;

    /**
     * Product ids looked up in the billing inventory; owning any one of the three sets
     * subscriptionPurchased to true.
     */
    private static final String SKU_SUBSCRIPTION_MONTHLY = "premium_subscription";
    private static final String SKU_SUBSCRIPTION_LIFETIME = "lifetimesubs";
    private static final String SKU_SUBSCRIPTION_YEARLY = "premium_subscription_year";

    /**
     * Preference key holding the System.currentTimeMillis value stored after a conversion
     * finishes; tryConvertToText compares it against a one-day window for users without a
     * subscription.
     */
    private static final String KEY_LAST_CONVERSION_TIME = "last_conversion_time";
    private static final int READ_CALENDAR_PERMISSION_REQUEST = 879;
    /**
     * One request code covers three permissions asked together, and a denial of any of them is
     * handled under this code in onRequestPermissionsResult.
     */
    private static final int CALL_PHONE_PERMISSION_REQUEST = 311;

    /**
     * Request code for the gallery picker; onActivityResult acts only on this code.
     */
    private static final int PICK_PHOTO = 831;

    private FeedAdapter feedAdapter;
    private RecordAdapter recordAdapter;
    private RecordProvider provider;
    private RecyclerView listView;
    private EditText searchField;
    /**
     * Watcher currently attached to searchField; null until the first tab click, and reused by the
     * delete undo action to rerun the current tab's query.
     */
    private TextWatcher attachedWatcher;
    /**
     * Single-thread executor, so conversions run one at a time in the order they were requested.
     */
    private ExecutorService backgroundThread;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;
    /**
     * Created once and shown only with the record list; the feed list is shown without it.
     */
    private RecyclerView.ItemDecoration defaultDivider;
    /**
     * Pending action for the next picked photo; each picker launch sets it first, so only the
     * latest request receives the result.
     */
    private PickPhotoCallback pickPhotoCallback;
    private GestureDetectorCompat gestureDetector;
    private FeedRecordPlayer player;

    /**
     * Avatar image id chosen in the edit-post dialog; seeded from the record, replaced by a pick
     * and written back only when the dialog confirms.
     */
    private Long savedId;

    /**
     * Null until the billing inventory query succeeds, then true if any subscription SKU is owned;
     * tryConvertToText shows the buy dialog while it is still null.
     */
    private Boolean subscriptionPurchased;

    /**
     * Receives the content uri returned by the gallery picker.
     */
    interface PickPhotoCallback {
        void onPhotoPicked(Uri uri);
    }

    /**
     * Reruns the feed query with the field's current text on every edit, passing false where a tab
     * click passes true.
     */
    private final CustomTextWatcher feedWatcher = new CustomTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            provider.getFeedRecords(
                    records -> setFeedAdapter(records),
                    searchField.getText().toString(),
                    false
            );
        }
    };

    /**
     * Same pattern as feedWatcher for the watch tab, filling the record adapter instead of the
     * feed adapter.
     */
    private final CustomTextWatcher watchWatcher = new CustomTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            provider.getWatchRecords(
                    records -> setRecordsAdapter(records),
                    searchField.getText().toString(),
                    false
            );
        }
    };

    /**
     * Calls-tab counterpart; results also go to the record adapter.
     */
    private final CustomTextWatcher callsWatcher = new CustomTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            provider.getCallsRecords(
                    records -> setRecordsAdapter(records),
                    searchField.getText().toString(),
                    false
            );
        }
    };

    /**
     * Meetings-tab counterpart; results also go to the record adapter.
     */
    private final CustomTextWatcher meetingsWatcher = new CustomTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            provider.getMeetingsRecords(
                    records -> setRecordsAdapter(records),
                    searchField.getText().toString(),
                    false
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        backgroundThread = Executors.newSingleThreadExecutor();
        RecordYourLifeApplication app = (RecordYourLifeApplication) getApplication();
        tracker = app.getDefaultTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // The provider loads through the support loader manager, and its queries report back
        // through the callbacks given here.
        provider = RecordProvider.newInstance(getSupportLoaderManager(), this);
        feedAdapter = new FeedAdapter(this);
        recordAdapter = new RecordAdapter(this, this);

        // Billing setup runs asynchronously, so subscriptionPurchased may still be null when the
        // first conversion is requested.
        final IabHelper iabHelper = new IabHelper(getApplication(), getString(R.string.base64_app_public_key));
        iabHelper.enableDebugLogging(IN_APP_BILLING_LOGS_ENABLED);
        // Only a successful setup queries the inventory; a failed setup or a failed query leaves
        // subscriptionPurchased null.
        iabHelper.startSetup(result -> {
            if (result.isSuccess()) {
                try {
                    IabHelper.QueryInventoryFinishedListener listener = (result12, inventory) -> {
                        if (result12.isSuccess()) {
                            Purchase purchase = inventory.getPurchase(SKU_SUBSCRIPTION_MONTHLY);
                            Purchase purchase1 = inventory.getPurchase(SKU_SUBSCRIPTION_YEARLY);
                            Purchase purchase2 = inventory.getPurchase(SKU_SUBSCRIPTION_LIFETIME);
                            subscriptionPurchased = purchase != null || purchase1 != null || purchase2 != null;
                        }
                    };
                    // If another async billing operation is in progress the exception is
                    // swallowed, and subscriptionPurchased stays null.
                    iabHelper.queryInventoryAsync(listener);
                } catch (IabHelper.IabAsyncInProgressException ignored) {
                }
            }
        });

        findViewById(R.id.activity_record_tab_layout).setOnClickListener(this);
        findViewById(R.id.plus).setOnClickListener(this);

        listView = (RecyclerView) findViewById(R.id.activity_record_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(feedAdapter);
        // setRecordsAdapter removes this divider before adding it, so it is never attached twice.
        defaultDivider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        searchField = (EditText) findViewById(R.id.feed_header_search_field);
        View searchHint = findViewById(R.id.feed_header_search_hint);
        // The hint overlays the empty field and is hidden while the field has focus.
        searchField.setOnFocusChangeListener((v, hasFocus) -> searchHint.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE));

        player = new FeedRecordPlayer();
        player.init(this);

        // Fed from onTouchEvent so a right fling can close the activity.
        gestureDetector = new GestureDetectorCompat(this, new FlingGestureListener());
        // The simulated click runs onClick for the feed tab, attaching feedWatcher and loading the
        // first list. It must come after the provider, adapters and searchField are set up.
        findViewById(R.id.feed_tab).performClick();

        // Opens the tutorial on top of this screen when FeedTutorialActivity.wasShown reports
        // false.
        boolean tutorialWasShown = FeedTutorialActivity.wasShown(this);
        if (!tutorialWasShown) {
            startActivity(new Intent(this, FeedTutorialActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the current watcher so search edits stop querying the provider after
        // destruction.
        if (attachedWatcher != null) {
            searchField.removeTextChangedListener(attachedWatcher);
        }
        // Playback is stopped before the player's resources are released.
        player.stop();
        player.release();
        // A conversion already queued still finishes; the thread ends after it.
        backgroundThread.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch also goes to the fling detector; its result is ignored and default handling
        // still runs.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Logs a button press to both Firebase and the Analytics tracker. Views without an id are
     * skipped. The label is the view's tag when one is set, otherwise the full resource name of
     * its id.
     */
    private void logButtonClick(View view) {
        int id = view.getId();
        if (id == View.NO_ID) return;

        String idName = (String) view.getTag();
        if (idName == null) {
            idName = view.getResources().getResourceName(id);
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(idName));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(idName));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
        // The same label goes into the Firebase SELECT_CONTENT event and the tracker's ui_action
        // event.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel(idName)
                .build());
    }

    @Override
    public void onClick(View v) {
        logButtonClick(v);

        // In each tab case the previous watcher is removed before the new one is added, so one
        // edit triggers only one query. Each case loads with the field's current text, so a typed
        // filter carries over when switching tabs.
        switch (v.getId()) {
            case R.id.feed_tab:
                if (attachedWatcher != null) {
                    searchField.removeTextChangedListener(attachedWatcher);
                }
                attachedWatcher = feedWatcher;
                searchField.addTextChangedListener(attachedWatcher);
                provider.getFeedRecords(
                        records -> setFeedAdapter(records),
                        searchField.getText().toString(),
                        true
                );
                break;
            case R.id.calls_tab:
                if (attachedWatcher != null) {
                    searchField.removeTextChangedListener(attachedWatcher);
                }
                attachedWatcher = callsWatcher;
                searchField.addTextChangedListener(attachedWatcher);
                provider.getCallsRecords(
                        records -> setRecordsAdapter(records),
                        searchField.getText().toString(),
                        true
                );
                // Asked after the query starts; if the user denies, onRequestPermissionsResult
                // turns off saving of phone records.
                askForCallPermissionIfNeeded();
                break;
            case R.id.meetings_tab:
                if (attachedWatcher != null) {
                    searchField.removeTextChangedListener(attachedWatcher);
                }
                attachedWatcher = meetingsWatcher;
                searchField.addTextChangedListener(attachedWatcher);
                provider.getMeetingsRecords(
                        records -> setRecordsAdapter(records),
                        searchField.getText().toString(),
                        true
                );
                break;
            case R.id.watch_tab:
                if (attachedWatcher != null) {
                    searchField.removeTextChangedListener(attachedWatcher);
                }
                attachedWatcher = watchWatcher;
                searchField.addTextChangedListener(attachedWatcher);
                provider.getWatchRecords(
                        records -> setRecordsAdapter(records),
                        searchField.getText().toString(),
                        true
                );
                break;
            case R.id.plus:
                startCalendarActivity();
                break;
        }
    }

    /**
     * All three permissions must be granted; if any one is missing, all three are requested
     * together.
     */
    private void askForCallPermissionIfNeeded() {
        boolean permitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);

        if (!permitted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, CALL_PHONE_PERMISSION_REQUEST);
        }
    }

    /**
     * Without the calendar permission it only requests it, and onRequestPermissionsResult opens
     * the calendar once granted.
     */
    private void startCalendarActivity() {
        int readCalendarPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
        if (readCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALENDAR}, READ_CALENDAR_PERMISSION_REQUEST);
        } else {
            startActivity(new Intent(this, CalendarActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result counts as not granted, and a single denial fails the whole request, e.g.
        // {GRANTED, DENIED, GRANTED} gives false.
        boolean requestGranted = grantResults.length != 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                requestGranted = false;
                break;
            }
        }

        // A refused call-permission request stores shouldSavePhoneRecords = false in the default
        // preferences.
        if (!requestGranted && requestCode == CALL_PHONE_PERMISSION_REQUEST) {
            Context context = getApplicationContext();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("shouldSavePhoneRecords", false)
                    .apply();
        }

        if (requestGranted && requestCode == READ_CALENDAR_PERMISSION_REQUEST) {
            startActivity(new Intent(this, CalendarActivity.class));
        }
    }

    /**
     * Sets the new list and reattaches the feed adapter, taking the divider off for the feed
     * layout.
     */
    final void setFeedAdapter(List<Record> list) {
        feedAdapter.setNewList(list);
        listView.setAdapter(feedAdapter);
        listView.removeItemDecoration(defaultDivider);
    }

    /**
     * Removing the divider before adding it keeps it from stacking when switching between record
     * tabs.
     */
    final void setRecordsAdapter(List<Record> list) {
        recordAdapter.setNewList(list);
        listView.setAdapter(recordAdapter);
        listView.removeItemDecoration(defaultDivider);
        listView.addItemDecoration(defaultDivider);
    }

    @Override
    public void onEditText(FeedRecord record) {
        RecordActivity activity = this;
        // The dialog's confirm callback refreshes only this record's row in the feed.
        AlertDialog editTextDialog = RecordDialogsFactory.getEditTextDialog(this,
                record,
                () -> activity.feedAdapter.updateItem(record));
        editTextDialog.show();
    }

    /**
     * Offers audio or video sharing. Audio builds at once; video first asks whether to add a
     * picked picture or build without one. Each build ends in its callback, which opens a share
     * chooser with read permission on the uri.
     */
    @Override
    public void onShare(Record record) {
        RecordActivity activity = this;

        BuildVideoForShareTask.Callback videoCallback = uri -> {
            // A null uri means the video build produced nothing, so no share chooser opens.
            if (uri == null) return;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(
                    shareIntent,
                    activity.getString(R.string.share_intent_chooser_title)
            ));
        };

        BuildAudioForShareTask.Callback audioCallback = uri -> {
            // Likewise a null uri means the audio build produced nothing.
            if (uri == null) return;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(
                    shareIntent,
                    activity.getString(R.string.share_intent_chooser_title)
            ));
        };

        // One progress dialog is prepared here and handed to whichever build task ends up running.
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(null);
        loadingDialog.setMessage(getString(R.string.build_video_for_share_dialog_message));
        loadingDialog.setIndeterminate(true);

        RecordDialogsFactory.getShareDialog(
                this,
                () -> new BuildAudioForShareTask(activity, record, audioCallback)
                        .setLoadingDialog(loadingDialog)
                        .execute(),
                () -> {
                    AlertDialog shareVideoDialog = RecordDialogsFactory.getShareVideoDialog(
                            activity,
                            () -> {
                                // Runs only after a successful pick in onActivityResult, so the
                                // video build starts from there. If the picker is cancelled, no
                                // video is built.
                                activity.pickPhotoCallback = uri -> {
                                    // Resolves the content uri to a file uri to read the bitmap; a
                                    // failed lookup or an IOException leaves avatar null, and null
                                    // is passed to the task.
                                    Uri fileUri = getFileUri(activity, uri);
                                    Bitmap avatar = null;
                                    if (fileUri != null) {
                                        try (InputStream bitmapFile = activity
                                                .getContentResolver()
                                                .openInputStream(fileUri)) {
                                            avatar = BitmapFactory.decodeStream(bitmapFile);
                                        } catch (IOException ignored) {
                                        }
                                    }

                                    new BuildVideoForShareTask(activity, record, videoCallback, avatar)
                                            .setLoadingDialog(loadingDialog)
                                            .execute();
                                };

                                activity.startActivityForResult(
                                        new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                        PICK_PHOTO);
                            },
                            () -> new BuildVideoForShareTask(activity, record, videoCallback)
                                    .setLoadingDialog(loadingDialog)
                                    .execute()
                    );
                    shareVideoDialog.show();
                }
        ).show();
    }

    @Override
    public void onEdit(FeedRecord record) {
        // Builds the edit-post dialog from its own inflated layout, filled from the record by the
        // view holder.
        View view = LayoutInflater.from(this).inflate(R.layout.feed_edit_post_dialog, null);

        RecordDialogsFactory.EditPostDialogViewHolder viewHolder = RecordDialogsFactory.getEditPostDialogViewHolder(view);
        viewHolder.bind(record);

        // Starts from the record's current avatar id, so confirming without picking saves that
        // same id again.
        savedId = record.getAvatarId();

        RecordActivity activity = this;

        viewHolder.imageField.setOnClickListener(v -> {
            activity.pickPhotoCallback = uri -> {
                // getImageId returns null when the resolver gives no cursor or row. Then the
                // placeholder is shown and the avatar is left unchanged on save.
                activity.savedId = getImageId(activity, uri);
                if (activity.savedId == null) {
                    viewHolder.imageField.setImageDrawable(
                            ContextCompat.getDrawable(activity, R.drawable.feed_item_avatar_placeholder));
                } else {
                    // Reads the MICRO_KIND thumbnail for the picked id; if none exists the
                    // placeholder is shown while savedId stays set.
                    Bitmap thumbnail = MediaStore.Images.Thumbnails
                            .getThumbnail(activity.getContentResolver(), activity.savedId,
                                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    if (thumbnail != null) {
                        viewHolder.imageField.setImageBitmap(thumbnail);
                    } else {
                        viewHolder.imageField.setImageDrawable(
                                ContextCompat.getDrawable(activity, R.drawable.feed_item_avatar_placeholder));
                    }
                }
            };

            activity.startActivityForResult(
                    new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    PICK_PHOTO);
        });

        AlertDialog editTextDialog = RecordDialogsFactory.getEditPostDialog(this,
                record,
                viewHolder,
                () -> {
                    // A null savedId skips the avatar save, but the row is still refreshed.
                    if (activity.savedId != null) {
                        record.saveAvatarId(activity, activity.savedId);
                    }
                    activity.feedAdapter.updateItem(record);
                });
        editTextDialog.show();
    }

    @Override
    public void onMore(FeedAdapter.PostViewModel viewModel, View anchor) {
        FeedRecord record = viewModel.getRecord();
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(R.menu.feed_item_more_menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.feed_more_menu_more_info:
                    AlertDialog dialog = RecordDialogsFactory.getMoreInfoDialog(RecordActivity.this, record);
                    dialog.show();
                    return true;
                case R.id.feed_more_menu_delete:
                    onDelete(record);
                    return true;
                case R.id.feed_more_menu_trim_record:
                    // Trimming opens EditActivity with the file path and the uri as a string in
                    // extras.
                    Intent intent = new Intent(RecordActivity.this, EditActivity.class);
                    intent.putExtra("filename", record.getFilepath());
                    intent.putExtra("uri", record.getUri().toString());
                    startActivity(intent);
                    return true;
                case R.id.feed_more_menu_edit:
                    onEdit(record);
                    return true;
            }
            // Items not matched above are left unhandled.
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onToText(FeedRecord record) {
        // A record without text converts straight away; one that has text converts only from the
        // to-text dialog's confirm callback.
        if (record.getText() == null) {
            tryConvertToText(record);
        } else {
            RecordActivity activity = RecordActivity.this;
            AlertDialog alertDialog = RecordDialogsFactory.getToTextDialog(
                    RecordActivity.this,
                    () -> activity.tryConvertToText(record));
            alertDialog.show();
        }
    }

    /**
     * Converts one recording's speech to text in the background, after checking purchase state and
     * connectivity.
     */
    private void tryConvertToText(FeedRecord record) {
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as 0, so a user without a subscription can convert the first time.
        long lastConversionTime = sPref.getLong(KEY_LAST_CONVERSION_TIME, 0);

        // Without a subscription, one conversion is allowed per day. E.g. a last conversion 20
        // hours ago gives 72,000,000 ms ≤ 86,400,000 ms, so the buy dialog opens; after 25 hours
        // the conversion goes ahead. A null purchase state always opens the buy dialog.
        if (subscriptionPurchased == null ||
                (!subscriptionPurchased && System.currentTimeMillis() - lastConversionTime <= TimeUnit.DAYS.toMillis(1))) {
            showBuyDialog();
            return;
        }

        // Connectivity is checked only after the purchase gate passes.
        if (!isNetworkConnected()) {
            showSnackbar(R.string.feed_snackbar_connect_wifi_message);
            return;
        }

        showSnackbar(R.string.feed_snackbar_conversion_started_message);

        RecordActivity activity = this;
        backgroundThread.execute(() -> {
            // With no stored preference the language is US; otherwise it is looked up by name
            // through findByName.
            final String speechLanguageFromString = sPref.getString("speech_language", null);
            SpeechToTextConverter.Language language;
            if (speechLanguageFromString == null) {
                language = SpeechToTextConverter.Language.US;
            } else {
                language = SpeechToTextConverter.Language.findByName(speechLanguageFromString);
            }
            String text = SpeechToTextConverter.convert(new File(record.getFilepath()), language);
            // The timestamp is stored after the conversion ends, so the one-day window counts from
            // completion; it is stored for subscribers too.
            sPref.edit().putLong(KEY_LAST_CONVERSION_TIME, System.currentTimeMillis()).apply();
            String recordText = record.getText();
            String recordNote = record.getNote();
            // When the record has no text yet but has a note, the note is kept in front, e.g. note
            // "agenda" and text "hello" give "agenda hello". Otherwise the new text replaces the
            // old.
            record.saveText(activity,
                    recordText == null && recordNote != null
                            ? recordNote + " " + text
                            : text);
            // The adapter and snackbar are touched back on the UI thread.
            activity.runOnUiThread(() -> {
                activity.feedAdapter.updateItem(record);
                showSnackbar(R.string.feed_snackbar_conversion_finished_message);
            });
        });
    }

    private void showBuyDialog() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Reads a counter from the named preferences file; at 3, 5 or 7 the special offer screen
        // opens instead of the dialog, and a missing value reads as 0.
        int value = pref.getInt("pressedBuy", 0);
        if (value == 3 || value == 5 || value == 7) {
            startActivity(new Intent(this, SpecialOfferActivity.class));
        } else {
            RecordActivity context = this;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_buy_title)
                    .setMessage(R.string.dialog_buy_message_2)
                    .setNegativeButton(R.string.dialog_buy_negative_button_text, null)
                    .setPositiveButton(R.string.dialog_buy_positive_button_text, (dialog, which) -> {
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        context.startActivity(intent);
                    })
                    .show();
        }
    }

    private boolean isNetworkConnected() {
        // Throws when the connectivity service is absent. Returns true only for an active network
        // that reports connected.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new RuntimeException("manager = null");
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void showSnackbar(@StringRes int resId) {
        // The snackbar is skipped when the layout has no view with this id.
        View view = findViewById(R.id.activity_main);
        if (view != null) {
            Snackbar.make(view, getString(resId), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onImageEdit(FeedRecord record) {
        RecordActivity activity = this;

        // Saves whatever getImageId returns, which may be null, then refreshes the row.
        pickPhotoCallback = uri -> {
            Long imageId = getImageId(activity, uri);
            record.saveAvatarId(activity, imageId);
            feedAdapter.updateItem(record);
        };

        startActivityForResult(
                new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful PICK_PHOTO results are handled. Missing data shows a toast and leaves
        // the pending callback in place.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(this, getString(R.string.feed_pick_photo_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (pickPhotoCallback != null) {
                pickPhotoCallback.onPhotoPicked(data.getData());
                // Cleared after it runs so a later result cannot run the same action again.
                pickPhotoCallback = null;
            }
        }
    }

    /**
     * Asks the media provider for the DATA column and turns the first row's path into a file uri.
     * Returns null when there is no cursor, no row or no path.
     */
    private static Uri getFileUri(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(uri, filePathColumn,
                null, null, null);
        if (cursor == null) return null;
        // With no row or no path there is no file, and the video is built without the picture.
        String filePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
        cursor.close();
        return filePath == null ? null : Uri.fromFile(new File(filePath));
    }

    /**
     * Reads the _ID of the first row from the media provider; null when there is no cursor or no
     * row.
     */
    private static Long getImageId(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] idColumn = {MediaStore.MediaColumns._ID};

        Cursor cursor = contentResolver.query(uri, idColumn,
                null, null, null);
        if (cursor == null) return null;
        Long fileId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(idColumn[0])) : null;
        cursor.close();
        return fileId;
    }

    @Override
    public void onLike(FeedRecord record) {

    }

    @Override
    public void onDelete(Record record) {
        record.saveDeleted(this, true);
        recordAdapter.deleteItem(record);
        feedAdapter.deleteItem(record);
        RecordActivity activity = this;
        Snackbar.make(findViewById(R.id.activity_main),
                getString(R.string.feed_snackbar_undo_message, record.getTitle()),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.feed_snackbar_undo_button, v -> {
                    record.saveDeleted(RecordActivity.this, false);
                    // Undo clears the flag and reruns the current tab's query; the watchers read
                    // searchField and not their argument, so passing null works.
                    activity.attachedWatcher.afterTextChanged(null);
                })
                .show();
    }

    @Override
    public void onPlay(FeedAdapter.PostViewModel viewModel) {
        FeedRecord record = viewModel.getRecord();

        // The source is replaced only for a different record, so resuming the same one keeps the
        // loaded source.
        if (!record.equals(player.getCurrentSource())) {
            player.setSource(record);
        }

        // When the view model reports played, playback resumes from the stored progress; otherwise
        // the player pauses.
        if (viewModel.isPlayed()) {
            player.seekTo((long) (viewModel.getPlayProgress() * viewModel.getRecord().getDuration() / 1000.0));
            player.resume(new FeedRecordPlayer.PositionUpdateListener() {
                @Override
                public void onPositionUpdate(long currentPositionMillis) {
                    // Converts the position back to thousandths, e.g. 1000 * 2000 / 8000 = 250,
                    // and posts the row update through runOnUiThread.
                    double recordPosition = currentPositionMillis;
                    double recordTotalDuration = viewModel.getRecord().getDuration();
                    viewModel.setPlayProgress((int) (1000 * recordPosition / recordTotalDuration));
                    runOnUiThread(() -> RecordActivity.this.feedAdapter.updateItem(record,
                            FeedAdapter.UpdateType.PLAYER_STATUS));
                }

                @Override
                public void onEndReached() {
                    // At the end the view model's player state is stopped and the row's player
                    // status is refreshed.
                    viewModel.stopPlayer();
                    runOnUiThread(() -> RecordActivity.this.feedAdapter.updateItem(record,
                            FeedAdapter.UpdateType.PLAYER_STATUS));
                }
            });
        } else {
            player.pause();
        }
    }

    @Override
    public void onSeek(FeedAdapter.PostViewModel viewModel) {
        FeedRecord record = viewModel.getRecord();
        // Seeks only when the dragged record is the one loaded in the player; otherwise the new
        // progress just stays in the view model.
        if (record.equals(player.getCurrentSource())) {
            player.seekTo((long) (viewModel.getPlayProgress() * viewModel.getRecord().getDuration() / 1000.0));
        }
    }

    /**
     * Empty bodies here let each watcher override only afterTextChanged.
     */
    abstract class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation when leaving the screen.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * A fast rightward horizontal fling closes the screen as Back does.
     */
    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int horizontalFling = 3000;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            Log.d("DEBUG_TAG", "onFling: " + e1 + " " + e2);
            // Needs horizontal speed above 3000 px/s, more horizontal than vertical, and to the
            // right. E.g. velX 3500 and velY 1200 closes the screen, while velX -3500 does not.
            if (Math.abs(velX) > horizontalFling
                    && Math.abs(velY) < Math.abs(velX)
                    && velX > 0) {
                RecordActivity.this.onBackPressed();
            }
            // Reports the fling as handled whether or not it closed the screen.
            return true;
        }

    }
}
