/*
 * Backs up the app's database to a backup folder on external storage when an alarm broadcast
 * arrives, and restores it on request. initDBBackup must run first: it records whether external
 * storage is readable and writable, and fills the static folder, source and destination paths that
 * backupDB, restoreDB and backupExists then read. backupDB prunes the folder, deleting files older
 * than a week and date-stamping files from earlier days, then passes the database file, the backup
 * file and a pass phrase to BackupRestore.doBackup. restoreDB passes the same two files in the
 * opposite order to doRestore.
 */
package com.brarobex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utility.BackupRestore;

/**
 * Receives the broadcast that MainActivity.setDailyBackupAlarmAlarm schedules for 04:00 each day.
 */
public class DailyBackupIntent extends BroadcastReceiver {


    private static final String DEBUG_TAG = "DailyBackupIntent";
    /**
     * The three paths are static state shared by every method here; they stay null until
     * initDBBackup runs with external storage mounted.
     */
    private static File dbSrcFile = null;
    private static File dbDestFile = null;
    private static File dbBackupDir = null;





    /* Called when the alarm is triggered */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "### Running daily backup ...");
        // Runs on the calling thread before the worker starts, so the paths and storage flags are
        // set before backupDB reads them.
        initDBBackup(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File pruning and copying run on a new thread rather than inside onReceive.
                backupDB("Put PassPhrase here");
            }
        }).start();
    }

    /**
     * Set only by initDBBackup; backupDB needs both flags true, while restoreDB needs only the
     * first.
     */
    private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;
    public static synchronized void initDBBackup(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if
            (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Read-only media still lets initDBBackup set the paths, so restoreDB can read an
            // existing backup.
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        String sdcard = "";

        // When storage is unavailable the paths keep whatever values they already had, which is
        // null on a first call.
        if (mExternalStorageAvailable) {
            File extDir = Environment.getExternalStorageDirectory();
            //Checking for SD card
            if(!extDir.exists())
                return;
            sdcard = extDir.getAbsolutePath();
            dbBackupDir = new File(sdcard + "/Anas/Backup");
            // The result of mkdirs is ignored; it creates any missing parent folders too.
            dbBackupDir.mkdirs();
            dbSrcFile = context.getDatabasePath("anasDB");
            dbDestFile = new File(dbBackupDir, "messages.bkp");
        }

    }

    public static void backupDB(String passPhrase) {


        // Returns when initDBBackup never set the paths.
        if (dbBackupDir == null)
            return;

        BackupRestore bckRestore = new BackupRestore();
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            File extDir = Environment.getExternalStorageDirectory();
            //Checking for SD card
            if(!extDir.exists()) {
                return;
            }

            // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
            long weekInMiliSecond = 604800000;
            // Remove backups older than a week, date-stamp older ones from other days


            File files[] = dbBackupDir.listFiles();
            if (files != null) {
                for (File file: files) {
                    // File.lastModified returns 0 when the time cannot be read, so those entries
                    // are left untouched.
                    if (file.lastModified() > 0) {
                        Date dt = new Date(file.lastModified());
                        Calendar c = Calendar.getInstance();
                        c.setTime(dt);
                        // Anything modified more than seven days before now is deleted. For
                        // example, a file modified eight days ago is removed here and never
                        // reaches the rename branch.
                        if (c.getTime().getTime() < (new Date().getTime() - weekInMiliSecond)) {
                            file.delete();
                        } else if (!file.getName().startsWith("messages-") && c.get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String result = format.format(dt);
                            File t = new File(file.getParentFile(), "messages-"+result+".bkp");
                            // The rename moves an earlier day's messages.bkp out of the way, for
                            // example to messages-yyyy-MM-dd.bkp using its own modification date,
                            // so today's backup goes to the fixed name.
                            file.renameTo(t);
                        }
                    }
                }
            }
            // Backup message db

            System.out.println(dbSrcFile.exists()+" - "+dbSrcFile.length());
            System.out.println(dbDestFile.exists() + " - " + dbDestFile.length());

            // No backup is written until the database file exists.
            if (dbSrcFile.exists()) {
                bckRestore.doBackup(dbSrcFile, dbDestFile, passPhrase);
            }
        }
    }
    /**
     * Callers must run initDBBackup first, because the paths are used directly with no null check.
     */
    public static void restoreDB(String passPhrase) {


        BackupRestore bckRestore = new BackupRestore();
        if (mExternalStorageAvailable) {
            File extDir = Environment.getExternalStorageDirectory();
            //Checking for SD card
            if(!extDir.exists()) {

                return;
            }

            Log.i("RestoreDB dbSrcFile", dbSrcFile.exists()+" - "+dbSrcFile.length());
            Log.i("RestoreDB dbDestFile", dbDestFile.exists() + " - " + dbDestFile.length());
            // The argument order is reversed from backupDB: the backup file is the source and the
            // database path is the target.
            bckRestore.doRestore(dbDestFile, dbSrcFile, passPhrase);
        }
    }

    public static boolean backupExists() {
        // Returns false before initDBBackup has set the destination.
        return dbDestFile != null && dbDestFile.exists();
    }
};
