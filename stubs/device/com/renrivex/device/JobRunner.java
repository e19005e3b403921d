/* Stand-in for the device's job scheduler daemon: runs the jobs and work android-job handed to JobScheduler (which Robolectric only records). */
package com.renrivex.device;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.v21.PlatformJobService;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class JobRunner {
    private JobRunner() {
    }

    /**
     * Hands enqueued work to its JobIntentService, then starts every pending job as come due (each in its own
     * PlatformJobService), one at a time; returns once all have finished.
     */
    public static void runPending(Context context) throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (Object[] work : ShadowJobSchedulerWork.takeWork()) {
            JobInfo info = (JobInfo) work[0];
            scheduler.cancel(info.getId());
            Class<?> serviceClass = Class.forName(info.getService().getClassName());
            Service service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
            Method handle = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            Thread thread = new Thread(() -> {
                try {
                    handle.invoke(service, ((JobWorkItem) work[1]).getIntent());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
            await(() -> !thread.isAlive());
        }
        for (JobInfo info : new ArrayList<>(scheduler.getAllPendingJobs())) {
            if (!info.getService().getClassName().equals(PlatformJobService.class.getName()))
                continue;
            scheduler.cancel(info.getId());
            PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
            service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
            await(() -> shadowOf(service).getIsJobFinished());
        }
    }

    private static void await(BooleanSupplier finished) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!finished.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("job did not finish");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
