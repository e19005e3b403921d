package com.renrivex.services.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.renrivex.services.cloud.client.CloudClient;
import com.renrivex.services.cloud.client.CloudClientMemento;
import com.renrivex.services.cloud.model.FileToCloudUploading;
import com.renrivex.services.cloud.model.FolderToCloudUploading;
import com.renrivex.util.CloudUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

/**
 * Android service that mirrors local folders to the cloud client held by CloudClientMemento. It is
 * driven only by start commands carrying the cloudSyncStart or cloudSyncStop action.
 */
public class CloudSyncService extends Service {

    private static final String CLOUD_SYNC_START = "cloudSyncStart";
    private static final String CLOUD_SYNC_STOP = "cloudSyncStop";

    /**
     * One upload thread per available core. The same pool also runs the cloud client's success
     * callbacks.
     */
    private static final int UPLOADING_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    @SuppressWarnings("rawtypes")
    CloudClient cloudClient;

    ExecutorService executor;

    private final Lock executorLock = new ReentrantLock();

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action does nothing, and neither does an unknown action.
        final String action = intent == null ? null: intent.getAction();
        if (action != null) {
            switch (action) {
                case CLOUD_SYNC_START:
                    startSync();
                    break;
                case CLOUD_SYNC_STOP:
                    stopSync();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The pool's idle threads would otherwise outlive the service.
        stopSync();
        super.onDestroy();
    }

    private void startSync() {
        if (CloudUtils.isReadyToStartUploading(this)) {
            // Any running sync is shut down before a new pool is created. Without this, repeated
            // start commands would leak pools and upload the same files twice.
            stopSync();
            init();
            if (cloudClient != null) {
                // The AsyncTask runs on the fresh upload pool instead of the default AsyncTask
                // executor, so stopSync also interrupts the listing phase.
                runAsyncUploading().executeOnExecutor(executor);
            }
        }
    }

    private void stopSync() {
        if (executor != null) {
            executorLock.lock();
            // shutdownNow interrupts running tasks and drops queued ones. Tasks submitted later
            // are skipped by the isShutdown check before execute.
            executor.shutdownNow();
            executorLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private void init() {
        // A new pool is created on every start because a shut-down ExecutorService cannot be
        // reused.
        executor = Executors.newFixedThreadPool(UPLOADING_THREAD_POOL_SIZE);
        // This may be null when no client has been registered; in that case startSync skips
        // uploading.
        cloudClient = CloudClientMemento.getCloudClient();
        if (cloudClient != null) {
            cloudClient.setExecutor(executor);
        }
    }

    /*
     * Steps of below implementation
     * 1. Find all folders to sync
     * 2. For Each of them check is there a folder in cloud. If not create one
     * 3. Get names of all files in local folder & in cloud folder
     * 4. Subtract them
     * 5. Upload them
     * ASYNC: Start upload Local file, if executor is not shutdown (by sending action cloudSyncStop)
     */
    @SuppressWarnings("unchecked")
    private AsyncTask<Void, Void, Void> runAsyncUploading() {
        // The callbacks keep the pool of this sync, so after a new start they find it shut down
        // instead of queueing their uploads on the new pool.
        final ExecutorService executor = this.executor;
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final List<File> folders = CloudUtils.getLocalFoldersToSync(CloudSyncService.this);/* 1 */
                cloudClient.initIfNecessary(folders, (folderObject) -> { /* 2 */
                    final File currentFolder = (File) folderObject;
                    final String folderName = currentFolder.getName();
                    final FolderToCloudUploading folderToCloudUploading = new FolderToCloudUploading(folderName, CloudUtils.toCloudName(folderName));
                    cloudClient.findFiles(folderToCloudUploading, (cloudFileNames) -> { /* 3 */
                        final List<String> files = CloudUtils.getLocalFolderFilesToSync(currentFolder);
                        // ListUtils.subtract keeps the local names that are absent from the cloud
                        // listing. For example, local [a, b, c] minus cloud [b] gives [a, c]. Only
                        // names are compared, so a changed file with an existing name is not
                        // uploaded again.
                        final List<String> subtract = ListUtils.subtract(files, (List<String>) cloudFileNames); /* 4 */
                        if(CollectionUtils.isNotEmpty(subtract)) {
                            final List<Runnable> uploadTasks = wrapFilesToUploadTasks(currentFolder, subtract);
                            for (Runnable runnable : uploadTasks) {
                                // This is checked for each task, so a stop request that arrives
                                // while tasks are being queued prevents the remaining ones from
                                // being submitted. The lock keeps the stop from landing between
                                // the check and the execute.
                                executorLock.lock();
                                if (!executor.isShutdown()) {
                                    executor.execute(runnable); /* 5 */
                                }
                                executorLock.unlock();
                            }
                        }
                    });
                });

                return null;
            }
        };
    }

    /**
     * Builds one upload task per file name. Each task captures the folder path and name, so it
     * does not depend on later changes to the folder object.
     */
    final List<Runnable> wrapFilesToUploadTasks(File folder, List<String> subtract) {
        final List<Runnable> runnables = new ArrayList<>();
        String localFolderPath = folder.getAbsolutePath();
        final String localFolderName = folder.getName();
        for (String fileName : subtract) {
            Runnable runnable = () -> {
            	cloudClient.uploadFileToDirectory(new FileToCloudUploading(CloudUtils.toCloudName(localFolderName, fileName), CloudUtils.getLocalFilePath(localFolderPath, fileName), localFolderName, fileName));
            };
            runnables.add(runnable);
        }
        return runnables;
    }
}
