/*
 * Holds the state of a screen where the user picks a past moment and then plays, saves or deletes
 * recordings from the sound folder. The picked time, the SAVE/DELETE mode, the track list to play,
 * user messages and the middle button's minutes are exposed as LiveData. File work runs on one
 * single-thread executor, so requests run one after another and report back through postValue. At
 * construction, billing setup starts; once the inventory arrives, it records whether any of the
 * three subscription SKUs is owned and loads the first track list. Buttons map to minute spans
 * that are either merged into a new saved file or deleted.
 */
package com.renrivex.activities.bit;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrivex.R;
import com.renrivex.activities.bit.models.TrackList;
import com.renrivex.jobs.FeedGenerationJob;
import com.renrivex.util.IabHelper;
import com.renrivex.util.Purchase;
import com.common.helpers.RecordHelper;
import com.common.helpers.SaveLastUtil;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BITViewModel extends AndroidViewModel {

    public enum Mode {
        SAVE,
        DELETE
    }

    public enum ButtonPosition {
        LEFT,
        MIDDLE,
        RIGHT
    }

    private static final boolean IN_APP_BILLING_LOGS_ENABLED = true;
    /**
     * The picked time starts five seconds before the model is created.
     */
    private static final int TIME_INIT_DELTA_IN_SECS = -5;
    private static final String SKU_SUBSCRIPTION_MONTHLY = "premium_subscription";
    private static final String SKU_SUBSCRIPTION_YEARLY = "premium_subscription_year";
    private static final String SKU_SUBSCRIPTION_LIFETIME = "lifetimesubs";
    /**
     * Minute spans for the three buttons; only the middle one can be changed by the user and
     * stored.
     */
    private static final int DEFAULT_LEFT_SAVE_BUTTON_VALUE = 2;
    private static final int DEFAULT_MIDDLE_SAVE_BUTTON_VALUE = 15;
    private static final int DEFAULT_RIGHT_SAVE_BUTTON_VALUE = 60;
    /**
     * Largest allowed gap in milliseconds between one file's end and the next file's start. For
     * example, a previous file modified at 100000 and a current file modified at 165000 lasting
     * 62000 give a start of 103000 and a gap of 3000, so it joins the list.
     */
    private static final long MAX_TRACK_DISTANCE = 5000;
    private static final String KEY_MIDDLE_SAVE_BUTTON_VALUE = "middle_save_button_value";
    // The weekly play allowance's counter (SubscriptionUtil), in the named preference file.
    private static final String KEY_TRACK_LIST_LOADING_COUNT = "subscriptionCounter";

    /**
     * One thread, so track-list loads, saves and deletes never overlap and run in the order they
     * were requested.
     */
    @NonNull
    private Executor backgroundThread = Executors.newSingleThreadExecutor();
    @NonNull
    private MutableLiveData<Calendar> timeLiveData;
    @NonNull
    private MutableLiveData<Mode> modeLiveData;
    @NonNull
    private MutableLiveData<TrackList> trackListLiveData;
    @NonNull
    private MutableLiveData<String> messageLiveData;
    @NonNull
    private MutableLiveData<Integer> middleButtonValueLiveData;
    @NonNull
    private IabHelper inAppBillingHelper;
    /**
     * Run on the background executor thread, not the main thread, when an unsubscribed user has
     * exceeded the load allowance.
     */
    @Nullable
    private Runnable buyDialogHandler;
    /**
     * Null until the inventory query succeeds; while null, requestTrackList publishes no track
     * list and posts the no-subscription-info message instead.
     */
    @Nullable
    private Boolean subscriptionPurchased;

    public BITViewModel(@NonNull Application application) {
        super(application);
        timeLiveData = new MutableLiveData<>();
        modeLiveData = new MutableLiveData<>();
        trackListLiveData = new MutableLiveData<>();
        messageLiveData = new MutableLiveData<>();
        middleButtonValueLiveData = new MutableLiveData<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, TIME_INIT_DELTA_IN_SECS);
        timeLiveData.setValue(calendar);
        modeLiveData.setValue(Mode.SAVE);
        int defaultMiddleSaveButtonValue = PreferenceManager.getDefaultSharedPreferences(getApplication())
                .getInt(KEY_MIDDLE_SAVE_BUTTON_VALUE, DEFAULT_MIDDLE_SAVE_BUTTON_VALUE);
        middleButtonValueLiveData.setValue(defaultMiddleSaveButtonValue);
        inAppBillingHelper = new IabHelper(application, application.getString(R.string.base64_app_public_key));
        inAppBillingHelper.enableDebugLogging(IN_APP_BILLING_LOGS_ENABLED);
        // If setup or the inventory query fails, or another async billing operation is in
        // progress, subscriptionPurchased stays null and no initial track list is requested.
        inAppBillingHelper.startSetup(result -> {
            if (result.isSuccess()) {
                try {
                    inAppBillingHelper.queryInventoryAsync((result1, inventory) -> {
                        if (result1.isSuccess()) {
                            Purchase monthly = inventory.getPurchase(SKU_SUBSCRIPTION_MONTHLY);
                            Purchase yearly = inventory.getPurchase(SKU_SUBSCRIPTION_YEARLY);
                            Purchase lifetime = inventory.getPurchase(SKU_SUBSCRIPTION_LIFETIME);
                            subscriptionPurchased = monthly != null || yearly != null || lifetime != null;
                            requestTrackList();
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException ignore) {
                }
            }
        });
    }

    /**
     * Returned as MutableLiveData, so callers can set the picked time that requestTrackList,
     * saveLast and deleteLast read on the background thread.
     */
    @NonNull
    public MutableLiveData<Calendar> timeLiveData() {
        return timeLiveData;
    }

    @NonNull
    public LiveData<Mode> modeLiveData() {
        return modeLiveData;
    }

    @NonNull
    public LiveData<TrackList> trackListLiveData() {
        return trackListLiveData;
    }

    @NonNull
    public MutableLiveData<String> messageLiveData() {
        return messageLiveData;
    }

    @NonNull
    public LiveData<Integer> middleButtonValueLiveData() {
        return middleButtonValueLiveData;
    }

    public void setBuyDialogHandler(@Nullable Runnable buyDialogHandler) {
        this.buyDialogHandler = buyDialogHandler;
    }

    /**
     * The new mode is posted, so modeLiveData's value changes only once the main thread delivers
     * it.
     */
    public void requestModeSwitch() {
        Mode mode = modeLiveData.getValue();
        if (mode == null) {
            throw new RuntimeException("Current mode is null");
        }
        switch (mode) {
            case SAVE:
                modeLiveData.postValue(Mode.DELETE);
                break;
            case DELETE:
                modeLiveData.postValue(Mode.SAVE);
                break;
        }
    }

    /**
     * Starts FeedGenerationJob, then posts a message telling the user generation has started.
     */
    public void requestFeedGeneration() {
        FeedGenerationJob.run();
        messageLiveData.postValue(getApplication().getString(R.string.feed_generation_started));
    }

    /**
     * Finds the oldest qualifying file and works out where the picked time falls inside it. For
     * example, with a picked time of 10:00:00 and a first file modified at 10:00:40 lasting 60000
     * ms, the file began at 09:59:40 and the offset is 20000, so playback starts 20 seconds in. A
     * negative offset means the earliest recording began after the picked time, and this is
     * reported as no record.
     */
    public void requestTrackList() {
        backgroundThread.execute(() -> {
            Calendar calendar = timeLiveData.getValue();
            if (calendar == null) {
                throw new RuntimeException("Picked time is null");
            }
            long pickedTime = calendar.getTimeInMillis();
            MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
            // Keeps .m4a files modified at or after the picked time, leaving out the file the
            // recorder is still writing. listFiles returns null if the folder is missing or
            // cannot be read, which counts as no record.
            File[] files = StorageHelper.getSoundFolder(getApplication()).listFiles(file ->
                    file.lastModified() >= pickedTime &&
                            !(recorder.isRecording() && file.getAbsolutePath()
                                    .equals(recorder.getOutputFile().getAbsolutePath())) &&
                            file.getAbsolutePath().endsWith(".m4a"));
            if (files == null || files.length == 0) {
                trackListLiveData.postValue(null);
                messageLiveData.postValue(getApplication().getString(R.string.there_is_no_record));
            } else {
                try {
                    // Sorted oldest first by modification time, which stands for each recording's
                    // end.
                    List<File> listFiles = Arrays.asList(files);
                    Collections.sort(listFiles, (lhsFile, rhsFile) ->
                            Long.compare(lhsFile.lastModified(), rhsFile.lastModified()));
                    File firstFile = listFiles.get(0);
                    long firstDurationInMillis = RecordHelper.getDuration(firstFile.getAbsolutePath());
                    long firstFileBeginning = firstFile.lastModified() - firstDurationInMillis;
                    long offset = pickedTime - firstFileBeginning;
                    if (offset >= 0) {
                        // Collect recordings that follow each other with gaps of at most MAX_TRACK_DISTANCE
                        List<File> trackListFiles = new ArrayList<>();
                        trackListFiles.add(firstFile);
                        for (int i = 1; i < listFiles.size(); ++i) {
                            try {
                                File currentFile = listFiles.get(i);
                                File previousFile = listFiles.get(i - 1);
                                long duration = RecordHelper.getDuration(currentFile.getAbsolutePath());
                                long timeDelta = currentFile.lastModified() - duration - previousFile.lastModified();
                                if (timeDelta <= MAX_TRACK_DISTANCE) {
                                    trackListFiles.add(currentFile);
                                } else {
                                    break;
                                }
                            } catch (IOException ignore) {
                                break;
                            }
                        }
                        boolean subscriptionInfoNeeded = subscriptionPurchased == null;
                        // The count starts at 0 and grows by one per published list. Loads with
                        // counts 0 to 20 pass, so an unsubscribed user is first blocked on the
                        // 22nd request, when the count is 21.
                        boolean dialogIsNeeded = getTrackListLoadingCount() > 20;
                        // A list is published only when subscription info is known and the user is
                        // either subscribed or still within the allowance; otherwise observers
                        // receive null.
                        if (!subscriptionInfoNeeded && !(!subscriptionPurchased && dialogIsNeeded)) {
                            trackListLiveData.postValue(new TrackList(trackListFiles, offset));
                            incrementTrackListLoadingCount();
                        } else {
                            trackListLiveData.postValue(null);
                        }
                        if (subscriptionInfoNeeded) {
                            messageLiveData.postValue(getApplication().getString(R.string.no_subscription_info));
                        } else if (!subscriptionPurchased && dialogIsNeeded && buyDialogHandler != null) {
                            buyDialogHandler.run();
                        }
                    } else {
                        trackListLiveData.postValue(null);
                        messageLiveData.postValue(getApplication().getString(R.string.there_is_no_record));
                    }
                } catch (IOException e) {
                    trackListLiveData.postValue(null);
                    messageLiveData.postValue(getApplication().getString(R.string.some_error_occurred));
                }
            }
        });
    }

    /**
     * Stored with apply in the default preferences, which the constructor reads at the next start,
     * and posted so the middle button updates now.
     */
    public void requestNewMiddleButtonValue(int mins) {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
                .edit().putInt(KEY_MIDDLE_SAVE_BUTTON_VALUE, mins).apply();
        middleButtonValueLiveData.postValue(mins);
    }

    /**
     * LEFT gives 2 minutes, RIGHT gives 60 and MIDDLE gives the stored value; the current mode
     * then decides between saving and deleting that span.
     */
    public void requestFromButton(@NonNull ButtonPosition position) {
        Mode mode = modeLiveData.getValue();
        if (mode == null) {
            throw new RuntimeException("Current mode is null");
        }
        Integer mins;
        switch (position) {
            case LEFT:
                mins = DEFAULT_LEFT_SAVE_BUTTON_VALUE;
                break;
            case MIDDLE:
                mins = middleButtonValueLiveData.getValue();
                if (mins == null) {
                    throw new RuntimeException("Picked interval is null");
                }
                break;
            case RIGHT:
                mins = DEFAULT_RIGHT_SAVE_BUTTON_VALUE;
                break;
            default:
                throw new RuntimeException("Unknown button position");
        }
        switch (mode) {
            case SAVE:
                saveLast(mins);
                break;
            case DELETE:
                deleteLast(mins);
                break;
        }
    }

    /**
     * Covers the window ending at the picked time. For example, picked 10:00 with 15 minutes gives
     * 09:45 to 10:00. The merged file is named from the window's start, and a media-scanner
     * broadcast announces it once merging succeeds.
     */
    private void saveLast(int minutes) {
        backgroundThread.execute(() -> {
            Calendar calendar = timeLiveData.getValue();
            if (calendar == null) {
                throw new RuntimeException("Picked time is null");
            }
            long pickedTime = calendar.getTimeInMillis();
            long from = pickedTime - TimeUnit.MINUTES.toMillis(minutes);
            long to = pickedTime;
            MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
            File[] files = SaveLastUtil.findFiles(getApplication(), recorder, from, to);
            if (files.length == 0) {
                messageLiveData.postValue(getApplication().getString(R.string.no_files_to_save));
            } else {
                File file = StorageHelper.getEmptyRecordFile(new Date(from));
                if (SaveLastUtil.mergeFiles(Arrays.asList(files), from, to, file)) {
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                    getApplication().sendBroadcast(intent);
                    messageLiveData.postValue(getApplication().getString(R.string.record_was_saved));
                } else {
                    messageLiveData.postValue(getApplication().getString(R.string.some_error_occurred));
                }
            }
        });
    }

    /**
     * Removes every file SaveLastUtil finds in the same window as saveLast. If at least one delete
     * succeeds, the track list is reloaded; that reload is queued on the same executor and runs
     * after this task finishes.
     */
    private void deleteLast(int minutes) {
        backgroundThread.execute(() -> {
            Calendar calendar = timeLiveData.getValue();
            if (calendar == null) {
                throw new RuntimeException("Picked time is null");
            }
            long pickedTime = calendar.getTimeInMillis();
            long from = pickedTime - TimeUnit.MINUTES.toMillis(minutes);
            long to = pickedTime;
            MobileAudioRecorder recorder = MobileAudioRecorder.getInstance();
            File[] files = SaveLastUtil.findFiles(getApplication(), recorder, from, to);
            boolean deleted = false;
            for (File file : files) {
                if (file.delete()) {
                    deleted = true;
                }
            }
            if (deleted) {
                requestTrackList();
            } else {
                messageLiveData.postValue(getApplication().getString(R.string.no_files_to_delete));
            }
        });
    }

    /**
     * Reads from the named preference file, not the default preferences that hold the middle
     * button value.
     */
    private int getTrackListLoadingCount() {
        return getApplication().getSharedPreferences(getApplication().getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getInt(KEY_TRACK_LIST_LOADING_COUNT, 0);
    }

    /**
     * Read, add one, then write back. It is only called from tasks on the single background
     * thread, so this model's increments do not interleave.
     */
    private void incrementTrackListLoadingCount() {
        SharedPreferences preferences = getApplication().getSharedPreferences(getApplication().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int count = preferences.getInt(KEY_TRACK_LIST_LOADING_COUNT, 0);
        preferences.edit().putInt(KEY_TRACK_LIST_LOADING_COUNT, count + 1).apply();
    }

}
