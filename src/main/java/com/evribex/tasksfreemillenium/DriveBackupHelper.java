/*
 * Copies the app's SQLite database to and from a backup folder on external storage and exchanges
 * that copy with Google Drive. backupDatabase copies the live file into the folder. When auto is
 * 0, it passes the copy to syncWithDrive in upload mode, which deletes Drive files with the
 * backup's name and uploads the new copy. restoreDatabase either copies the local backup over the
 * live file or, when auto is 0, downloads the first SQLite file Drive lists and writes it over
 * both the live database and the local backup. Drive calls run on one shared single-thread
 * executor, and the static fields databasePath and status are shared across these steps.
 */
package com.evribex.tasksfreemillenium;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Has only static members; callers use it without creating an instance.
 */
class DriveBackupHelper {


    /**
     * Set by backupDatabase and restoreDatabase and read by writeLocalCopies, so one of them must
     * run before writeLocalCopies.
     */
    private static String databasePath;
    /**
     * Each sync step overwrites this result code: 0 is success, 1 a file error, 3 a missing backup
     * folder, 4 an upload failure and 50 a download failure.
     */
    private static int status = 0;

    /** The Drive client for this account, at the root URL of the setting DriveRootUrl. */
    static Drive buildDriveService(Context context, Account account) {
        // The DRIVE_FILE scope limits the credential to files this app created or opened.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account);
        return new Drive
                .Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setRootUrl(PreferenceStore.getString2(context.getApplicationContext(), "DriveRootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Tasks Millenium")
                .build();
    }



    /**
     * Returns 0 when the local copy is written, 1 on an I/O error during the copy, and 2 when the
     * backup folder cannot be made. The Drive upload's result is not part of the return value.
     */
    public static int backupDatabase(Context context, String backupPath, int auto, Drive driveService) {
        databasePath = context.getDatabasePath("milleniumalarm.db").getPath();

        String backupDatabasePath;


        backupDatabasePath = backupPath+"/EvriBexBackup";

        // An empty backupPath falls back to the app's external files folder, for example "" gives
        // ".../files/EvriBexBackup". requireNonNull throws if that storage is unavailable.
        if(backupPath.length() == 0) {
            backupDatabasePath = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath()+"/EvriBexBackup";
        }


        File pathFile = new File(backupDatabasePath);

        // mkdirs can fail without throwing, so the exists check below decides between copying and
        // result 2.
        if(!pathFile.exists()){

            pathFile.mkdirs();

        }
        int result;
        if(pathFile.exists()){
            try {
                File sdfile = new File(backupDatabasePath, "milleniumappsbackup.db");
                OutputStream dstDatabase = new FileOutputStream(sdfile);
                File filePath = new File(databasePath);
                InputStream srcDatabase = new FileInputStream(filePath);
                // Copies in chunks of up to 4096 bytes until read returns -1; for example, a
                // 10000-byte file can arrive as 4096, 4096 and 1808 bytes.
                byte[] buffer = new byte[4096];
                int length;
                while ((length = srcDatabase.read(buffer)) > 0) {
                    dstDatabase.write(buffer, 0, length);
                }
                dstDatabase.flush();
                dstDatabase.close();
                srcDatabase.close();
                result = 0;
                // Only auto 0 with a Drive client uploads; any other auto value keeps the copy
                // local.
                if(auto == 0) {

                    if(driveService != null) {
                        // The upload runs in the background; the local copy already succeeded
                        syncWithDrive(context, backupPath, sdfile, 1, driveService);
                    }

                }



            }catch (IOException e){
                result = 1;
                e.printStackTrace();
            }


        }
        else{
            result = 2;

        }
        return result;
    }

    /**
     * With auto 0 the backup comes from Drive and the return is syncWithDrive's code: 0, 1, 3 or
     * 50. Otherwise the local backup file is copied over the live database, returning 0 on
     * success, 1 on an I/O error or 3 when the backup folder is missing.
     */
    public static int restoreDatabase(Context context, String backupPath, int auto, Drive driveService) {
        databasePath = context.getDatabasePath("milleniumalarm.db").getPath();

        String rDatabasePath;

        rDatabasePath = backupPath+"/EvriBexBackup";

        if(backupPath.length() == 0) {
            rDatabasePath = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath()+"/EvriBexBackup";
        }
        int result = 0;

        if (auto == 0) {
            File backupDatabasePath = new File(rDatabasePath);

            if (!backupDatabasePath.exists()) {
                backupDatabasePath.mkdirs();
            }
            // The folder and an empty backup file are put in place before the download.
            // writeLocalCopies returns 3 if the folder is missing, and a failed file creation is
            // only logged.
            File backupDb = new File(rDatabasePath, "milleniumappsbackup.db");
            if (!backupDb.exists()) {

                try {
                    backupDb.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            result = syncWithDrive(context, backupPath, backupDb, 0, driveService);
        }else {

            File backupPath1 = new File(rDatabasePath);
            // A missing folder gives 3 without touching the live database. A missing backup file
            // inside it makes FileInputStream throw an IOException, which gives 1.
            if (backupPath1.exists()) {
                try {

                    File sdfile = new File(rDatabasePath, "milleniumappsbackup.db");
                    InputStream srcDatabase = new FileInputStream(sdfile);
                    File filePath = new File(databasePath);
                    OutputStream dstDatabase = new FileOutputStream(filePath);
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = srcDatabase.read(buffer)) > 0) {
                        dstDatabase.write(buffer, 0, length);
                    }
                    dstDatabase.flush();
                    dstDatabase.close();
                    srcDatabase.close();
                    result = 0;

                } catch (IOException e) {
                    e.printStackTrace();
                    result = 1;

                }
            } else {
                result = 3;
            }
        }
        return result;
    }


    /**
     * Mode 1 uploads backupDb, and mode 0 downloads into the backup folder. backupDb is used only
     * for the upload, and the folder path is rebuilt from backupPath the same way the callers
     * build it.
     */
    private static int syncWithDrive(Context context, String backupPath, File backupDb, int mode, final Drive driveService) {

        status = 0;

        if (mode == 1) {

            try {
                status = replaceDriveBackup(driveService, backupDb);
            }catch (Exception e){
                status = 0;
            }

        } else {

            String rDatabasePathi = backupPath+"/EvriBexBackup";

            if(backupPath.length() == 0){

                rDatabasePathi =  Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath()+"/EvriBexBackup";

            }

            status = downloadLatestBackup(driveService, rDatabasePathi);
        }



        return status;
    }



    /**
     * Writes the downloaded bytes to two places in one pass, over the live database file and over
     * the backup file in rpath, so both end with the same content. Returns 3 without writing when
     * rpath does not exist, and 1 on an I/O error.
     */
    private static int writeLocalCopies(ByteArrayOutputStream bytLocalDb, String rpath){
        InputStream dstDatabase = new ByteArrayInputStream(bytLocalDb.toByteArray());
        File backupPath = new File(rpath);

        if (backupPath.exists()) {
            try {
                File oldFilePath = new File(databasePath);
                // The live file is deleted first, and FileOutputStream then creates it again at
                // the same path.
                if(oldFilePath.exists()) {
                    oldFilePath.delete();
                    oldFilePath = new File(databasePath);
                }
                OutputStream outputDatabase1 = new FileOutputStream(oldFilePath);
                File sdfi = new File(rpath, "milleniumappsbackup.db");
                OutputStream outputDatabase2 = new FileOutputStream(sdfi);
                byte[] buffer = new byte[4096];
                int length;
                while ((length = dstDatabase.read(buffer)) > 0) {
                    outputDatabase1.write(buffer, 0, length);
                    outputDatabase2.write(buffer, 0, length);
                }
                outputDatabase1.flush();
                outputDatabase1.close();
                outputDatabase2.flush();
                outputDatabase2.close();
                dstDatabase.close();
                status = 0;

            } catch (IOException e) {
                e.printStackTrace();
                status = 1;
            }
        } else {
            status = 3;
        }




        return status;
    }


    /**
     * Runs on the caller's worker thread and waits for the listing and the download, so the
     * restored database and the result code are there when it returns.
     */
    private static int downloadLatestBackup(final Drive driveService, final String rpath){
        status = 0;
        try{
            // Mode 1 lists without deleting. An empty list makes get(0) throw, which lands in the
            // catch and gives 50.
            FileList fileList = Tasks.await(listBackupFiles(driveService, 1));
            com.google.api.services.drive.model.File firstFile = fileList.getFiles().get(0);

            ByteArrayOutputStream bytLocalDb = new ByteArrayOutputStream();
            // Tasks.await blocks until the download task on the executor completes, and throws if
            // that task failed, which also gives 50.
            ByteArrayOutputStream outputStream = Tasks.await(downloadFileAsync(firstFile.getId(),driveService , bytLocalDb));
            status = writeLocalCopies(outputStream, rpath);

        }catch (Exception e){
            status = 50;
        }

        return status;

    }



    /**
     * Starts the listing pass that deletes old backups and attaches the upload to both its success
     * and its failure, so a failed listing still leads to an upload.
     */
    private static int replaceDriveBackup(Drive driveService, File backupDb){
        status = 0;

        listBackupFiles(driveService, 0)
                .addOnSuccessListener(
                        fileList -> {
                    status = uploadToDrive(driveService, backupDb);
                    })
                .addOnFailureListener(
                    exception -> {
                    status = uploadToDrive(driveService, backupDb);

                });


    return status;
    }


    /**
     * The metadata uses the same name the delete pass in listBackupFiles matches and the same MIME
     * type its query filters on, so the next backup removes this file. A failed create sets status
     * to 4.
     */
    private static int uploadToDrive(Drive driveService, File backupDb){
        status = 0;


        Tasks.call(executor, () -> {

        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName("EvriBexBackup")
                .setMimeType("application/x-sqlite3")
                .setStarred(true);

        FileContent mediaContent = new FileContent("database/db", backupDb);
        try {
            driveService.files().create(metadata, mediaContent).execute();
        } catch (Exception e){
            e.printStackTrace();
            status = 4;
        }

        return null;
        });


        return status;

    }

    // With wificheck set, a cellular connection does not count as available
    static boolean isNetworkAvailable(Context cntx, boolean wificheck) {
        try{
            ConnectivityManager connMgr = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);

            // From API 23 the active network's capabilities are checked. No active network gives
            // false, and with wificheck any cellular transport gives false; every other connected
            // network counts as available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
                if (capabilities == null) {
                    return false;
                }else if(wificheck && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return false;
                } else {
                    return true;
                }

            }else{
                // Before API 23 the active network must be connected and its type must be in the
                // allowed list: Wi-Fi only with wificheck, mobile or Wi-Fi without.
                boolean isConnected = false;
                int[] networkTypes;
                if(wificheck) {
                    networkTypes = new int[]{ConnectivityManager.TYPE_WIFI};
                }else{
                    networkTypes = new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
                }
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    for (int networkType : networkTypes) {
                        if (networkInfo.getType() == networkType) {
                            isConnected = true;
                            break;
                        }
                    }
                }
                return isConnected;
            }


        }catch (Exception ignore){}
        // Reached only when querying connectivity threw an exception, which is treated as no
        // network.
        return false;
    }


    /**
     * Downloads the file's content into byteLocalDb and returns that same stream. An IOException
     * is only logged, so the returned stream can be empty or hold part of the file.
     */
    static ByteArrayOutputStream downloadFile(Drive drive, String fileId, ByteArrayOutputStream byteLocalDb) {
        try {
            drive.files().get(fileId).executeMediaAndDownloadTo(byteLocalDb);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteLocalDb;
    }


    /**
     * Wraps a DriveDownloadTask in a Task on the shared executor so that callers can await its
     * result.
     */
    private static Task<ByteArrayOutputStream> downloadFileAsync(
            final String fileId, Drive drive, ByteArrayOutputStream byteLocalDb) {
        return Tasks.call(executor, new DriveDownloadTask(drive, fileId, byteLocalDb));
    }

    /**
     * A single thread, so listing, deleting, uploading and downloading run one at a time in the
     * order they are submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    // Mode 0 deletes the existing backups and yields null, any other mode yields the file list
    private static Task<com.google.api.services.drive.model.FileList> listBackupFiles(final Drive drive, int activity) {
        return Tasks.call(
                executor,
                () -> {
                    // The query returns every SQLite file in the Drive space. Only those named
                    // EvriBexBackup are deleted, and a failed delete is skipped.
                    com.google.api.services.drive.model.FileList result = drive.files().list()
                            .setQ("mimeType='application/x-sqlite3'")
                            .setFields("files(id, name)")
                            .setSpaces("drive")
                            .execute();
                    if (activity == 0) {
                        for (com.google.api.services.drive.model.File f : result.getFiles()) {
                            String fileName = f.getName();
                            String fileId = f.getId();

                            // The name comparison is exact and case sensitive, so a file with any
                            // other name is kept.
                            if (fileName.equals("EvriBexBackup")) {
                                try {
                                    drive.files().delete(fileId).execute();
                                } catch (IOException ignore) {
                                }
                            }

                        }
                        return null;
                    } else {
                        return result;
                    }

                });
    }


}
