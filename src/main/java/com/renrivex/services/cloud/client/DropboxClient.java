/*
 * Dropbox implementation in which every step except uploading runs synchronously on the calling
 * thread. Folders need no setup and are handed straight on. findFiles lists the cloud folder's
 * entry names, and uploads write each file to its cloud path, one upload at a time.
 */
package com.renrivex.services.cloud.client;

import com.renrivex.services.cloud.function.ChainFunction;
import com.renrivex.services.cloud.model.FileToCloudUploading;
import com.renrivex.services.cloud.model.FolderToCloudUploading;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DropboxClient extends CloudClient<DbxClientV2> {

    /**
     * Serializes uploads on this client, so pool threads running upload tasks send files one after
     * another rather than in parallel.
     */
    private final Lock clientLock = new ReentrantLock();

    public DropboxClient(DbxClientV2 client) {
        super(client);
    }

    @Override
    public void findFiles(FolderToCloudUploading folderToCloudUploading, ChainFunction<List<String>> cloudFileNamesConsumer) {
        final List<String> res = new ArrayList<>();
        ListFolderResult list = null;
        try {
            // A failed listing leaves list null; the consumer then gets an empty list, so every
            // local file counts as missing and is uploaded.
            list = client.files().listFolder(folderToCloudUploading.getFolderCloudPath());
        } catch (Exception ignored) {}

        if(list != null && list.getEntries() != null) {
	        final List<Metadata> md = list.getEntries();
	        for (Metadata data : md) {
	            // Entry names are compared with local file names, so folders inside the cloud
	            // folder are included here too.
	            res.add(data.getName());
	        }
        }
        cloudFileNamesConsumer.apply(res);
    }

    @Override
    public void uploadFileToDirectory(FileToCloudUploading fileToCloudUploading) {
        // Locking before the try lets the finally block release the lock even when opening the
        // local file throws.
        clientLock.lock();
        try (InputStream in = new FileInputStream(fileToCloudUploading.getLocalFilePath())) {
            // OVERWRITE replaces any existing cloud file at the same path instead of failing on a
            // name clash.
            this.client.files().uploadBuilder(fileToCloudUploading.getCloudFilePath())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        } catch (Exception ignored) {
        } finally {
        	clientLock.unlock();
		}
    }

    @Override
    public void initIfNecessary(List<File> folders, ChainFunction<File> folderInitChainConsumer) {
        // Calls the consumer once per folder, in list order, before returning.
        for (File folder : folders) {
            folderInitChainConsumer.apply(folder);
        }
    }
}
