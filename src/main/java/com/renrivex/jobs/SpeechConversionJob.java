/*
 * Daily job that turns recordings into text and stores the text for each file path. It first
 * starts an asynchronous billing check, which fills subscriptionPurchased when it answers. It then
 * walks the .m4a files from five folders, newest first, and converts each one that has no saved
 * text. Without a confirmed subscription it stops after the first conversion, so only subscribers
 * get every pending file done in one run.
 */
package com.renrivex.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrivex.R;
import com.renrivex.util.FeedRecordInfoPreferences;
import com.renrivex.util.IabHelper;
import com.renrivex.util.Purchase;
import com.common.helpers.StorageHelper;
import com.common.speechtotext.SpeechToTextConverter;
import com.common.speechtotext.SpeechToTextConverter.Language;
import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SpeechConversionJob extends DailyJob {

    public static final String TAG = "speech_conversion_job";

    /**
     * Compared against lowercased file names, so .M4A files match too.
     */
    private static final String RECORD_FILE_EXTENSION = ".m4a".toLowerCase();

    private static final String KEY_SPEECH_LANGUAGE = "speech_language";

    /**
     * Owning any one of these three products counts as having a subscription.
     */
    private static final String SKU_SUBSCRIPTION_MONTHLY = "premium_subscription";
    private static final String SKU_SUBSCRIPTION_YEARLY = "premium_subscription_year";
    private static final String SKU_SUBSCRIPTION_LIFETIME = "lifetimesubs";

    /**
     * Null until the inventory query answers; it stays null if setup or the query fails.
     */
    @Nullable
    private Boolean subscriptionPurchased;

    /**
     * The window runs from midnight to 08:00, and the job runs only on an unmetered network.
     */
    public static void schedule() {
        DailyJob.schedule(
                new JobRequest.Builder(TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.UNMETERED)
                        .setRequirementsEnforced(true),
                TimeUnit.HOURS.toMillis(0), TimeUnit.HOURS.toMillis(8)
        );
    }

    public static void run() {
        DailyJob.startNowOnce(new JobRequest.Builder(TAG));
    }

    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(@NonNull final Params params) {
        final Context context = getContext().getApplicationContext();
        final IabHelper inAppHelper = new IabHelper(
                context,
                context.getString(R.string.base64_app_public_key)
        );
        // Setup and the inventory query finish on callbacks, so the file loop below may start, and
        // even end, before subscriptionPurchased is set.
        inAppHelper.startSetup(result -> {
            if (result.isSuccess()) {
                try {
                    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = (result1, inventory) -> {
                        if (result1.isSuccess()) {
                            Purchase monthlySubscription = inventory.getPurchase(SKU_SUBSCRIPTION_MONTHLY);
                            Purchase yearlySubscription = inventory.getPurchase(SKU_SUBSCRIPTION_YEARLY);
                            Purchase lifetimeSubscription = inventory.getPurchase(SKU_SUBSCRIPTION_LIFETIME);

                            subscriptionPurchased = monthlySubscription != null
                                                    || yearlySubscription != null
                                                    || lifetimeSubscription != null;
                        }
                    };
                    inAppHelper.queryInventoryAsync(queryInventoryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });

        List<File> allFiles = new ArrayList<>();
        FileFilter fileFilter = file -> file.getName().toLowerCase().endsWith(RECORD_FILE_EXTENSION);
        allFiles.addAll(Arrays.asList(StorageHelper.getFeedFolder().listFiles(fileFilter)));
        allFiles.addAll(Arrays.asList(StorageHelper.getRecordFolder().listFiles(fileFilter)));
        allFiles.addAll(Arrays.asList(StorageHelper.getCallsFolder().listFiles(fileFilter)));
        allFiles.addAll(Arrays.asList(StorageHelper.getMeetingsFolder().listFiles(fileFilter)));
        allFiles.addAll(Arrays.asList(StorageHelper.getWearRecordsFolder().listFiles(fileFilter)));

        if (!allFiles.isEmpty()) {
            // Newest first, so in a run limited to one file the most recent record is the one
            // converted.
            Collections.sort(
                    allFiles,
                    (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified())
            );

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (File file : allFiles) {
                String filePath = file.getAbsolutePath();
                // Files that already have saved text are skipped and do not count toward the
                // one-file limit.
                String text = FeedRecordInfoPreferences.loadText(context, filePath);
                if (text == null) {
                    // The language is read again for each file; when no name is stored it defaults
                    // to US.
                    String languageName = sharedPreferences.getString(KEY_SPEECH_LANGUAGE, null);
                    Language language = languageName == null
                            ? Language.US
                            : Language.findByName(languageName);

                    text = SpeechToTextConverter.convert(file, language);
                    // The saved text and note are read again after the conversion. If there is
                    // still no text but a note exists, the note goes in front: for example, the
                    // note Groceries and the speech buy milk become Groceries buy milk.
                    final String loadedText = FeedRecordInfoPreferences.loadText(context, filePath);
                    final String loadedNote = FeedRecordInfoPreferences.loadNote(context, filePath);
                    if (loadedText == null && loadedNote != null) {
                        text = loadedNote + " " + text;
                    }
                    FeedRecordInfoPreferences.saveText(context, filePath, text);

                    // A null value, meaning the billing answer has not arrived yet, is treated the
                    // same as having no subscription.
                    if (subscriptionPurchased == null || !subscriptionPurchased) {
                        //without a confirmed subscription only one record is converted per run
                        break;
                    }
                }
            }
        }

        // Reports success whatever happened to individual files.
        return DailyJobResult.SUCCESS;
    }
}
