/*
 * Maps job tags to new job instances for the job library; each constant here must match the tag
 * its job schedules with.
 */
package com.renrivex.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class DefaultJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull final String tag) {
        switch (tag) {
            case FeedGenerationJob.TAG:
                return new FeedGenerationJob();
            case SpeechConversionJob.TAG:
                return new SpeechConversionJob();
            case CleaningUpJob.TAG:
                return new CleaningUpJob();
            // Returning null tells the library that this creator does not handle the tag.
            default:
                return null;
        }
    }

}
