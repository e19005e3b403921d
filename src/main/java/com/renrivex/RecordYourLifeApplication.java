/*
 * Sets up process-wide services when the app starts: crash reporting, the analytics instance, the
 * database session, the job manager and the subscription job. It also reports to analytics the
 * recording hours added since the last launch, keeping the reported total in default shared
 * preferences. Activities reach the database through getDaoSession and the tracker through
 * getDefaultTracker, so both depend on onCreate having run first.
 */
package com.renrivex;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renrivex.jobs.DefaultJobCreator;
import com.renrivex.models.DaoMaster;
import com.renrivex.models.DaoSession;
import com.renrivex.util.SubscriptionUtil;
import com.common.recoders.MobileAudioRecorder;
import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.greendao.database.Database;

public class RecordYourLifeApplication extends Application {

    private DaoSession daoSession;

    /**
     * Stores the recorded milliseconds already reported, so each launch reports only the
     * difference.
     */
    private static final String KEY_TIME_LOGGED_BY_FIREBASE = "time_logged_by_firebase";

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        sAnalytics = GoogleAnalytics.getInstance(this);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ryl-db");
        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();

        JobManager.create(this).addJobCreator(new DefaultJobCreator());
        SubscriptionUtil.getInstance().scheduleJob(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        long timeLoggedToFirebase = prefs.getLong(KEY_TIME_LOGGED_BY_FIREBASE, 0);
        long recordedTime = MobileAudioRecorder.getRecordedTime(this);
        long unloggedTime = recordedTime - timeLoggedToFirebase;

        // Converts the unreported milliseconds to hours: with 9,000,000 recorded and 1,800,000
        // already logged, 7,200,000 / 3,600,000 gives 2.0.
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, unloggedTime / 3600000d);
        FirebaseAnalytics.getInstance(this).logEvent("hours_recorded", bundle);
        // Saves the new total only after logging, so the next launch counts from this point.
        prefs.edit().putLong(KEY_TIME_LOGGED_BY_FIREBASE, recordedTime).apply();


    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    private static GoogleAnalytics sAnalytics;
    private static Tracker tracker;

    /**
     * Builds the tracker lazily on first request, which needs sAnalytics to have been set in
     * onCreate.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

}
