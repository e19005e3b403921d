/* Stand-in for the device's JobScheduler (Robolectric shadow): also keeps the work enqueued for JobIntentServices, which Robolectric's own drops, and when each job was scheduled. */
package com.renrivex.device;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> work = new ArrayList<>();
    private static final Map<Integer, Long> scheduledAt = new HashMap<>();

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        synchronized (work) {
            scheduledAt.put(job.getId(), SystemClock.elapsedRealtime());
        }
        return super.schedule(job);
    }

    /** The elapsed-clock time at which the job was last scheduled. */
    static long scheduledAt(int id) {
        synchronized (work) {
            return scheduledAt.getOrDefault(id, 0L);
        }
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[]{job, item});
        }
        return super.enqueue(job, item);
    }

    /** The (JobInfo, JobWorkItem) pairs enqueued since the last call. */
    static List<Object[]> takeWork() {
        synchronized (work) {
            List<Object[]> taken = new ArrayList<>(work);
            work.clear();
            return taken;
        }
    }

    @Resetter
    public static void reset() {
        takeWork();
        synchronized (work) {
            scheduledAt.clear();
        }
    }
}
