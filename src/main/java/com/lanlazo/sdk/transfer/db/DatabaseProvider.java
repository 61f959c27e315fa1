/*
 * Declares where callers get SQLite database handles: one for reading and one for writing, both
 * marked never null.
 */
package com.lanlazo.sdk.transfer.db;

import android.database.sqlite.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;

public interface DatabaseProvider {
    @NotNull
    SQLiteDatabase getReadableDatabase();

    @NotNull
    SQLiteDatabase getWritableDatabase();
}
