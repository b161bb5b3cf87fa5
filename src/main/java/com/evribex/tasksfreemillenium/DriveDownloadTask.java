/*
 * Runs a Drive file download as a Callable, typically on an executor: call() passes the stored
 * Drive service, file id and stream to DriveBackupHelper.downloadFile, then hands back that same
 * stream.
 */
package com.evribex.tasksfreemillenium;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public final class DriveDownloadTask implements Callable {
    public final Drive drive;
    public final String fileId;
    public final ByteArrayOutputStream outputStream;

    public DriveDownloadTask(Drive drive, String fileId, ByteArrayOutputStream outputStream) {
        this.drive = drive;
        this.fileId = fileId;
        this.outputStream = outputStream;
    }

    @Override
    public final Object call() {
        Drive driveService = this.drive;
        String id = this.fileId;
        ByteArrayOutputStream stream = this.outputStream;
        DriveBackupHelper.downloadFile(driveService, id, stream);
        // The raw Callable type makes call() return Object, so callers must cast the result back
        // to ByteArrayOutputStream.
        return stream;
    }
}
