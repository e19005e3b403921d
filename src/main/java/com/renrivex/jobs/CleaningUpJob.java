/*
 * Daily job that deletes files in the sound folder whose last change is older than the number of
 * days the user chose to keep.
 */
package com.renrivex.jobs;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.renrivex.R;
import com.common.helpers.StorageHelper;
import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class CleaningUpJob extends DailyJob {

    public static final String TAG = "cleaning_up_job";

    /**
     * Window times are offsets from midnight (22 hours and 8 hours), so the job runs between 22:00
     * and 08:00 the next morning.
     */
    public static void schedule() {
        DailyJob.schedule(
                new JobRequest.Builder(TAG),
                TimeUnit.HOURS.toMillis(22), TimeUnit.HOURS.toMillis(8)
        );
    }

    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(@NonNull final Params params) {
        final Context context = getContext().getApplicationContext();

        // savedDays is stored as a string, so it has to be parsed; a value that is not a number
        // makes Integer.valueOf throw.
        int days = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                                    .getString(
                                                            "savedDays",
                                                            context.getString(R.string.default_saved_day)
                                                    )
        );
        File soundFolder = StorageHelper.getSoundFolder(context);
        Calendar endCalendar = GregorianCalendar.getInstance();
        // The cutoff is now minus days. For example, with 7 days at noon, every file last modified
        // before noon seven days ago is deleted.
        endCalendar.add(Calendar.DAY_OF_MONTH, -days);

        File[] oldFiles = soundFolder.listFiles(file -> file.lastModified() < endCalendar.getTimeInMillis());
        for (File file : oldFiles) {
            file.delete();
        }

        // Reports success whether or not each file was actually deleted.
        return DailyJobResult.SUCCESS;
    }

}
