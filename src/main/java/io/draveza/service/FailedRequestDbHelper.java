/*
 * Keeps a local SQLite database, with one table named failedRequest, in which each row holds a
 * request's url, params and an integer method code. The count methods are synchronized on the
 * helper, so concurrent callers query one at a time.
 */
package io.draveza.service;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FailedRequestDbHelper extends SQLiteOpenHelper {
    public FailedRequestDbHelper(Context context) {
        super(context, "failedRequest", null, 1);
    }
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE failedRequest (_id INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR not null, params VARCHAR not null, method INTEGER not null)");
    }
    public final synchronized int pendingCount() {
        // queryNumEntries counts every row in the table, and the long result is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "failedRequest");
    }
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    public final synchronized boolean isQueueEmpty() {
        return pendingCount() == 0;
    }
}
