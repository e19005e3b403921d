/* Stand-in for Play Services Drive (not served): keeps the Drive tree in the app's files/drive-standin folder;
   like Drive, each create makes a new item, a repeated title gets a "~n" suffix on disk. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Drive, this stub uses no network or account: items are plain files under the app's files
 * folder, and every task it returns is already complete.
 */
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
        String path = freshPath(parent, changeSet.title);
        File folder = new File(root, path);
        if (!folder.mkdirs()) {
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
        String path = freshPath(parent, changeSet.title);
        try {
            Files.move(contents.file.toPath(), new File(root, path).toPath());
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
            // This also strips a suffix that a title really ended with, such as "take~3", which
            // Drive would list unchanged.
            metadata.add(new Metadata(child.getName().replaceFirst("~\\d+$", ""), child.isDirectory()));
        }
        return Tasks.forResult(new MetadataBuffer(metadata));
    }

    /** Path for a new item titled title in parent: a second item of one title gets a "~2" suffix. */
    private String freshPath(DriveFolder parent, String title) {
        String parentPath = parent.getDriveId().path;
        String path = parentPath.isEmpty() ? title : parentPath + "/" + title;
        String fresh = path;
        for (int n = 2; new File(root, fresh).exists(); n++) {
            fresh = path + "~" + n;
        }
        return fresh;
    }
}
