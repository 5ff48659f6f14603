package com.brivovia.android.sync;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Google Drive calls of the sync and backup code, each run off the main thread as a Task.
 * Backups of the whole database go to the app's own appDataFolder; media and the shared sync_db
 * go to the family folders that the caller names.
 */
public class DriveServiceHelper {
    private static final String FIELDS = "nextPageToken, files(id, name, mimeType, createdTime, modifiedTime, size)";
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    /** Files and folders matching a Drive query, e.g. "'<id>' in parents". */
    public Task<FileList> queryFiles(String q) {
        return Tasks.call(executor, () -> drive.files().list().setQ(q + " and trashed=false")
                .setSpaces("drive").setFields(FIELDS).execute());
    }

    /** The database backups, newest first. */
    public Task<FileList> queryFiles3() {
        return Tasks.call(executor, () -> drive.files().list().setSpaces("appDataFolder")
                .setOrderBy("createdTime desc").setFields(FIELDS).execute());
    }

    /** Creates a folder under parentId ("drive" = the root) and gives its id. */
    public Task<String> createFolder(String name, String parentId) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(name).setMimeType("application/vnd.google-apps.folder")
                    .setParents(Collections.singletonList("drive".equals(parentId) ? "root" : parentId));
            return drive.files().create(metadata).setFields("id").execute().getId();
        });
    }

    /** Uploads a backup zip into the appDataFolder. */
    public Task<String> create_backup(String name, String localPath) {
        return upload("appDataFolder", localPath, "application/zip", name);
    }

    /** Uploads a file into a folder and gives its modified time. */
    public Task<Long> createBackup(String folderId, String localPath, String name) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(name).setParents(Collections.singletonList(folderId));
            FileContent content = new FileContent("application/octet-stream", new java.io.File(localPath));
            return drive.files().create(metadata, content).setFields("id, modifiedTime").execute()
                    .getModifiedTime().getValue();
        });
    }

    /** Replaces the content of a file and gives its new modified time. */
    public Task<Long> updateFile(String fileId, String name, String localPath) {
        return Tasks.call(executor, () -> {
            FileContent content = new FileContent("application/octet-stream", new java.io.File(localPath));
            return drive.files().update(fileId, new File().setName(name), content)
                    .setFields("id, modifiedTime").execute().getModifiedTime().getValue();
        });
    }

    /** Uploads a photo or video into a media folder and gives its file id. */
    public Task<String> createBackupMedia(String folderId, String localPath, String mimeType, String name) {
        return upload(folderId, localPath, mimeType, name);
    }

    /** Downloads a file to localPath. */
    public Task<Void> recover(String fileId, String localPath) {
        return Tasks.call(executor, () -> {
            try (OutputStream out = new FileOutputStream(localPath)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> drive.files().delete(fileId).execute());
    }

    private Task<String> upload(String folderId, String localPath, String mimeType, String name) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(name).setParents(Collections.singletonList(folderId));
            FileContent content = new FileContent(mimeType, new java.io.File(localPath));
            return drive.files().create(metadata, content).setFields("id").execute().getId();
        });
    }
}
