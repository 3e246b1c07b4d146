/*
 * Looks up a NIC vendor in an SQLite file, nic.db, that ships as an app asset. prepareDatabase
 * checks whether the file opens read-only from the app's database directory. If it does not, it
 * creates the directory, deletes any file already there and copies the asset on an io thread.
 * lookupVendor opens the file, queries table oui by mac, returns the second column and closes the
 * file again on every call. The SQLiteOpenHelper callbacks are empty, because the schema comes
 * from the copied file.
 */
package com.sysaren.linkme.app.w.ui.test.security;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OuiDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used both to open the asset and to open the database file.
     */
    private Context context;
    /**
     * Cancelled by cancelCopy, and before each new copy starts.
     */
    private Subscription copySubscription;
    /**
     * The database directory with a trailing slash; it is always derived from "nic.db", whatever
     * name is passed to the constructor.
     */
    private String dbPath;
    /**
     * Opened lazily by lookupVendor and reset to null after each lookup.
     */
    private SQLiteDatabase database = null;

    public OuiDatabaseHelper(Context context) {
        // Defaults to the name nic.db and version 1.
        this(context, "nic.db");
    }

    public OuiDatabaseHelper(Context context, String name) {
        this(context, name, 1);
    }

    public OuiDatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public OuiDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        // The cursorFactory argument is not passed on; super always gets null.
        super(context, name, null, version);
        this.context = context;
        this.dbPath = context.getApplicationContext().getDatabasePath("nic.db").getParent() + "/";
    }

    /**
     * True only if the file opens read-only; the handle is closed right away, so only whether the
     * open succeeded matters.
     */
    private boolean databaseExists() {
        SQLiteDatabase database = null;
        String path = this.dbPath + "nic.db";
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            if (database != null) {
                database.close();
                database = null;
            }
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return database == null ? false : true;
    }

    private void copyDatabaseAsync() {
        cancelCopy();
        // Runs the copy on an io thread; copyDatabaseFromAssets handles its own exceptions.
        copySubscription = Observable.create(new Observable.OnSubscribe<String>() {
                public void call(Subscriber<? super String> subscriber) {
                    if (!subscriber.isUnsubscribed()) {
                        try {
                            copyDatabaseFromAssets();
                            subscriber.onNext("okay");
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }
                }
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    // The result is ignored, so no caller learns when the copy has finished.
                    @Override
                    public void onNext(String result) {
                    }
                });
    }

    /**
     * Overwrites the target with the asset in 1 KB chunks. Every exception is swallowed here, and
     * the target is deleted then, so a partial copy is never taken for the database.
     */
    private void copyDatabaseFromAssets() {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        String path = this.dbPath + "nic.db";
        try {
            inputStream = context.getAssets().open("nic.db");
            fileOutputStream = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, so the loop ends there.
            while ((count = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, count);
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            new File(path).delete();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null for null or empty input without opening the file, and also when no row matches
     * or the query fails.
     */
    public String lookupVendor(String nicAddress) {
        String vendor = null;
        if (!TextUtils.isEmpty(nicAddress)) {
            if (this.database == null) {
                // openOrCreateDatabase creates an empty file if none exists; a query on that file
                // fails with SQLiteException, which is caught, and null is returned.
                this.database = context.openOrCreateDatabase(this.dbPath + "nic.db", Context.MODE_PRIVATE, null);
            }
            Cursor cursor = null;
            try {
                String[] selectionArgs = new String[]{nicAddress};
                cursor = this.database.rawQuery("select * from oui where mac=?", selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    // Index 1 is the second column of select *, so the result depends on the
                    // column order of the oui table.
                    vendor = cursor.getString(1);
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Closed after every lookup, so each call opens the file again.
                if (this.database != null) {
                    this.database.close();
                    this.database = null;
                }
            } catch (SQLiteException se) {
                if (cursor != null) {
                    cursor.close();
                }
                if (this.database != null) {
                    this.database.close();
                    this.database = null;
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                if (this.database != null) {
                    this.database.close();
                    this.database = null;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                if (this.database != null) {
                    this.database.close();
                    this.database = null;
                }
                throw th;
            }
        }
        return vendor;
    }

    public void prepareDatabase() {
        if (!databaseExists()) {
            File dbDir = new File(this.dbPath);
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            File dbFile = new File(this.dbPath + "nic.db");
            // A file that exists but would not open is removed before the copy starts.
            if (dbFile.exists()) {
                dbFile.delete();
            }
            // Returns before the copy finishes.
            copyDatabaseAsync();
        }
    }

    public void cancelCopy() {
        if (this.copySubscription != null && !this.copySubscription.isUnsubscribed()) {
            this.copySubscription.unsubscribe();
        }
    }

    /**
     * Also closes the lookup handle, in case a lookup left it open, before the helper's own close.
     */
    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
