/*
 * Google Drive implementation that resolves folders through Drive ids, which CloudUtils stores
 * under each folder's name. initIfNecessary first makes sure the root folder exists and then each
 * content folder inside it, recording new ids as folders are created. findFiles and uploads use
 * the recorded id of the folder they target. Every Drive call is asynchronous, and the next step
 * runs in a success listener on the shared executor. Methods therefore return before their work is
 * done, and a failed step simply ends its chain.
 */
package com.renrivex.services.cloud.client;

import android.content.Context;

import com.renrivex.services.cloud.function.ChainFunction;
import com.renrivex.services.cloud.model.FileToCloudUploading;
import com.renrivex.services.cloud.model.FolderToCloudUploading;
import com.renrivex.util.CloudUtils;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class GoogleDriveClient extends CloudClient<DriveResourceClient> {

    /**
     * Title of the top-level Drive folder, also used as the key under which its id is stored.
     */
    private static final String CLOUD_ROOT_FOLDER_NAME = "Record Your Life";

    /**
     * Used only for its application context when reading and storing folder ids.
     */
    private Context context;

    public GoogleDriveClient(Context context, DriveResourceClient client) {
        super(client);
        this.context = context;
    }

    @Override
    public void findFiles(FolderToCloudUploading folderToCloudUploading, ChainFunction<List<String>> cloudFileNamesConsumer) {
        List<String> res = new ArrayList<>();
        String folderGDid = CloudUtils.getGDriveIdByFolderName(context.getApplicationContext(), folderToCloudUploading.getFolderName());
        // An empty stored id means the folder was never recorded; the consumer is then never
        // called, so that folder gets no uploads.
        if(!folderGDid.isEmpty()) {
            final DriveFolder driveFolder = DriveId.decodeFromString(folderGDid).asDriveFolder();
            // The listing result arrives later on the executor, so findFiles returns before any
            // names are collected.
            this.client.listChildren(driveFolder).addOnSuccessListener(executor, metadataBuffer -> {
                        if (metadataBuffer != null) {
                            for (Metadata fileMetadata : metadataBuffer) {
                                // Subfolders are skipped so only file titles are compared with
                                // local file names.
                                if (!fileMetadata.isFolder()) {
                                    res.add(fileMetadata.getTitle());
                                }
                            }
                            // res already holds the title strings, so releasing the buffer before
                            // passing res on leaves it usable.
                            metadataBuffer.release();
                            cloudFileNamesConsumer.apply(res);
                        }
                    }
            );
        }
    }

    @Override
    public void uploadFileToDirectory(FileToCloudUploading fileToCloudUploading) {
        // Uploads resolve the target folder by its parent folder's name, so they rely on the id
        // initIfNecessary recorded.
        String folderGDid = CloudUtils.getGDriveIdByFolderName(context.getApplicationContext(), fileToCloudUploading.getParentFolderName());
        if(!folderGDid.isEmpty()) {
            final DriveFolder parentDriveFolder = DriveId.decodeFromString(folderGDid).asDriveFolder();
            // Two steps: fresh contents are created first, and only inside their callback is the
            // local file copied in and a file titled with its name created under the parent.
            this.client.createContents().addOnSuccessListener(executor, new OnSuccessListener<DriveContents>() {
                @Override
                public void onSuccess(DriveContents driveContents) {
                    try (OutputStream outputStream = driveContents.getOutputStream()) {
                        FileUtils.copyFile(new File(fileToCloudUploading.getLocalFilePath()), outputStream);
                        final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(fileToCloudUploading.getFileName()).build();
                        client.createFile(parentDriveFolder, changeSet, driveContents);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void initIfNecessary(List<File> folders, ChainFunction<File> folderInitChainConsumer) {
        // With a stored root id, content folders are handled at once on the calling thread.
        String rootFolderGDid = CloudUtils.getGDriveIdByFolderName(context.getApplicationContext(), CLOUD_ROOT_FOLDER_NAME);
        if(rootFolderGDid.isEmpty()) {
            /// no root folder
            this.client.getRootFolder().addOnSuccessListener(executor, driveFolder -> {
                final OnSuccessListener<DriveFolder> onFolderCreated = onDriveFolderCreate(CLOUD_ROOT_FOLDER_NAME, rootGDid -> {
                    initContentFoldersIfNecessary(rootGDid, folders, folderInitChainConsumer);
                });
                createContentFolder(CLOUD_ROOT_FOLDER_NAME, driveFolder, onFolderCreated);
            });
        } else {
            /// root folder exists
            initContentFoldersIfNecessary(rootFolderGDid, folders, folderInitChainConsumer);
        }
    }

    /**
     * A folder with a stored id reaches the consumer immediately. A missing one reaches it only
     * after creation succeeds, so consumer order can differ from list order.
     */
    private void initContentFoldersIfNecessary(String rootId, List<File> folders, ChainFunction<File> folderInitChainConsumer) {
        for (File childFolder : folders) {
            final String folderName = childFolder.getName();
            final String folderGDid = CloudUtils.getGDriveIdByFolderName(context.getApplicationContext(), folderName);
            if(folderGDid.isEmpty()) {
                final DriveFolder folder = DriveId.decodeFromString(rootId).asDriveFolder();
                final OnSuccessListener<DriveFolder> onFolderCreated = onDriveFolderCreate(folderName, subFolderGDid -> folderInitChainConsumer.apply(childFolder));
                createContentFolder(folderName, folder, onFolderCreated);
            } else {
                folderInitChainConsumer.apply(childFolder);
            }
        }
    }

    /**
     * Creates a folder titled folderName under driveFolder, using the folder MIME type, and runs
     * the given listener on the executor when done.
     */
    public void createContentFolder(String folderName, DriveFolder driveFolder, OnSuccessListener<DriveFolder> onDriveFolderCreate) {
        final MetadataChangeSet contentMetaData = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .setMimeType(DriveFolder.MIME_TYPE).build();
        this.client.createFolder(driveFolder, contentMetaData)
                .addOnSuccessListener(executor, onDriveFolderCreate);
    }

    /**
     * The listener encodes the new folder's id, stores it under folderName and passes it to cont.
     * With a null folder or an empty id, cont is never called and the chain stops.
     */
    private OnSuccessListener<DriveFolder> onDriveFolderCreate(String folderName, ChainFunction<String> cont) {
        return (df) -> {
            if(df != null) {
                String folderGDId = df.getDriveId().encodeToString();
                if(folderGDId != null && !folderGDId.isEmpty()) {
                    CloudUtils.setGDriveFolderId(context.getApplicationContext(), folderName, folderGDId);
                    cont.apply(folderGDId);
                }
            }
        };
    }
}
