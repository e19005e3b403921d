/* Stand-in for Play Services Drive (not served): keeps the Drive tree in the app's files/drive-standin folder. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DriveResourceClient {

    private final File root;
    private final File cacheDir;

    DriveResourceClient(Context context) {
        root = new File(context.getFilesDir(), "drive-standin");
        cacheDir = context.getCacheDir();
    }

    public Task<DriveFolder> getRootFolder() {
        root.mkdirs();
        return Tasks.forResult(new DriveId("").asDriveFolder());
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        String path = childPath(parent, changeSet.title);
        File folder = new File(root, path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return Tasks.forException(new IOException("cannot create " + folder));
        }
        return Tasks.forResult(new DriveId(path).asDriveFolder());
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(File.createTempFile("drive", null, cacheDir)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        String path = childPath(parent, changeSet.title);
        try {
            Files.move(contents.file.toPath(), new File(root, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveFile());
    }

    public Task<MetadataBuffer> listChildren(DriveFolder folder) {
        File dir = new File(root, folder.getDriveId().path);
        File[] children = dir.listFiles();
        if (children == null) {
            return Tasks.forException(new FileNotFoundException(dir.getPath()));
        }
        List<Metadata> metadata = new ArrayList<>();
        for (File child : children) {
            metadata.add(new Metadata(child.getName(), child.isDirectory()));
        }
        return Tasks.forResult(new MetadataBuffer(metadata));
    }

    private static String childPath(DriveFolder parent, String title) {
        String parentPath = parent.getDriveId().path;
        return parentPath.isEmpty() ? title : parentPath + "/" + title;
    }
}
