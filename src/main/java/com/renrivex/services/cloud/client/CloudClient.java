/*
 * Abstract base for a cloud provider, holding the provider's SDK client of type T and an executor.
 * Its three operations hand results onward through ChainFunction callbacks instead of return
 * values. initIfNecessary passes on each folder, and findFiles passes on the cloud file names.
 * uploadFileToDirectory sends one file.
 */
package com.renrivex.services.cloud.client;

import com.renrivex.services.cloud.function.ChainFunction;
import com.renrivex.services.cloud.model.FileToCloudUploading;
import com.renrivex.services.cloud.model.FolderToCloudUploading;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class CloudClient<T> {

    protected T client;
    /**
     * Stays null until setExecutor is called; subclasses that post callbacks read it at call time.
     */
    protected Executor executor;

    public CloudClient(T client) {
        this.client = client;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public abstract void findFiles(FolderToCloudUploading folderToCloudUploading, ChainFunction<List<String>> cloudFileNamesConsumer);

    public abstract void initIfNecessary(List<File> folders, ChainFunction<File> folderInitChainConsumer);

    public abstract void uploadFileToDirectory(FileToCloudUploading fileToCloudUploading);
}
