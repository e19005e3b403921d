/* Stand-in for the device's job scheduler daemon: runs the jobs and work android-job handed to JobScheduler (which Robolectric only records). */
package com.renrivex.device;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evernote.android.job.v21.PlatformJobService;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

public final class JobRunner {
    private JobRunner() {
    }

    /**
     * Hands enqueued work to its JobIntentService, then starts every pending job as come due (each in its own
     * PlatformJobService), one at a time; returns once all have finished.
     */
    public static void runPending(Context context) throws Exception {
        run(context, info -> true, () -> { });
    }

    /**
     * As the phone's scheduler: hands enqueued work on, then starts each job whose delay has passed on the elapsed
     * clock and whose charging and network needs are met, or whose deadline has passed; returns how many ran.
     * starting runs before each job starts, as the phone starts the app's process for it.
     */
    public static int runDue(Context context, Runnable starting) throws Exception {
        return run(context, info -> {
            long waited = SystemClock.elapsedRealtime() - ShadowJobSchedulerWork.scheduledAt(info.getId());
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean met = (!info.isRequireCharging() || battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
                    && (info.getNetworkType() == JobInfo.NETWORK_TYPE_NONE || network != null && network.isConnected()
                    && (info.getNetworkType() != JobInfo.NETWORK_TYPE_UNMETERED || network.getType() == ConnectivityManager.TYPE_WIFI));
            return met && waited >= info.getMinLatencyMillis()
                    || info.getMaxExecutionDelayMillis() > 0 && waited >= info.getMaxExecutionDelayMillis();
        }, starting);
    }

    private static int run(Context context, Predicate<JobInfo> due, Runnable starting) throws Exception {
        int ran = 0;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (Object[] work : ShadowJobSchedulerWork.takeWork()) {
            JobInfo info = (JobInfo) work[0];
            scheduler.cancel(info.getId());
            starting.run();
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
            ran++;
        }
        for (JobInfo info : new ArrayList<>(scheduler.getAllPendingJobs())) {
            if (!info.getService().getClassName().equals(PlatformJobService.class.getName()) || !due.test(info))
                continue;
            scheduler.cancel(info.getId());
            starting.run();
            PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
            service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
            await(() -> shadowOf(service).getIsJobFinished());
            ran++;
        }
        return ran;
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
