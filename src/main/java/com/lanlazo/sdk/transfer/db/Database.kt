/*
 * Opens and migrates an SQLite file through an embedded SQLiteOpenHelper whose callbacks work over
 * a map of Table objects keyed by an enum. A subclass must call createTables before the first
 * getWritableDatabase or getReadableDatabase call. onCreate builds every table from that map, and
 * onOpen creates any registered table that is missing from the file. onUpgrade brings version 1
 * and 2 files forward by adding transfer_history and file_history columns and backfilling totals,
 * and it drops and recreates a table when a column cannot be added. onUpgrade, onOpen and
 * createTables cast this to HistoryDatabase, so they fail for any other subclass.
 */
package com.lanlazo.sdk.transfer.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.lanlazo.sdk.transfer.database.DevicesTable
import com.lanlazo.sdk.transfer.database.FileHistoryTable
import com.lanlazo.sdk.transfer.database.HistoryDatabase
import com.lanlazo.sdk.transfer.database.MyDevicesTable
import com.lanlazo.sdk.transfer.database.MyLinkTable
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.log.Logger

abstract class Database<T: Enum<*>>(context: Context, fileName: String, version: Int) : TransactionHelper(), DatabaseProvider {
    companion object {
        /**
         * One checker is shared by every Database instance, and it holds no state.
         */
        val tableChecker = TableChecker()
    }

    class TableChecker {
        /**
         * Looks the name up in sqlite_master among tables only and runs tableQuery when no row
         * comes back. It returns true only in that case, so callers can tell a new table from an
         * existing one. A null cursor returns false without creating anything.
         */
        fun createTableIfNotExists(db: SQLiteDatabase, tableName: String, tableQuery: String): Boolean {
            var created = false
            db.rawQuery("SELECT name FROM sqlite_master WHERE name=? AND type='table'", arrayOf(tableName))?.let {
                if (!it.moveToFirst() || it.count == 0) {
                    db.execSQL(tableQuery)
                    created = true
                }
                it.close()
            }
            return created
        }
    }

    /**
     * SQLiteOpenHelper opens the file lazily, so these callbacks first run on the first
     * getWritableDatabase or getReadableDatabase call. By then the tables map below has been
     * initialized, even though it is declared after helper.
     */
    val helper = object : SQLiteOpenHelper(context, fileName, null, version) {
        override fun onCreate(db: SQLiteDatabase) {
            // Runs each registered table's create SQL, so an empty map leaves the new file with no
            // tables.
            tables.forEach {
                db.execSQL(it.value.getCreateSql())
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            this@Database as HistoryDatabase

            @Suppress("NAME_SHADOWING")
            var oldVersion = oldVersion

            // Each column add has its own try, so a column that already exists only logs an error
            // and the other adds still run.
            if (oldVersion == 1) {
                // 버전 1에서 transfer_history 테이블에 file_count 칼럼 추가
                try {
                    db.execSQL("ALTER TABLE transfer_history ADD COLUMN ${TransferHistoryTable.Column.file_count.name} INTEGER DEFAULT 0;")
                } catch (e: Exception) {
                    Log.e("SendAnywhere", "Ignored Exception", e)
                }
                // 버전 1에서 transfer_history 테이블에 file_size 칼럼 추가
                try {
                    db.execSQL("ALTER TABLE transfer_history ADD COLUMN ${TransferHistoryTable.Column.file_size.name} INTEGER DEFAULT 0;")
                } catch (e: Exception) {
                    Log.e("SendAnywhere", "Ignored Exception", e)
                }
                // 버전 1에서 transfer_history 테이블에 transfer_size 칼럼 추가
                try {
                    db.execSQL("ALTER TABLE transfer_history ADD COLUMN ${TransferHistoryTable.Column.transfer_size.name} INTEGER DEFAULT 0;")
                } catch (e: Exception) {
                    Log.e("SendAnywhere", "Ignored Exception", e)
                }
                try {
                    // Backfills the new columns for every non-temporary transfer from its
                    // file_history rows. For example, three files of lengths 10, 20 and 30 give
                    // file_count 3 and file_size 60, and transfer_size is the sum of their
                    // transfer_size values. Any exception stops the backfill and is logged,
                    // leaving the remaining transfers at the default 0.
                    db.query("transfer_history", null, "${TransferHistoryTable.Column.temporary}=0", null, null, null, null, null)?.let { transfers ->
                        if (transfers.moveToFirst()) {
                            do {
                                val tid = transfers.getString(transfers.getColumnIndex(TransferHistoryTable.Column.transfer_id.name))
                                db.rawQuery("SELECT COUNT(*) FROM file_history WHERE ${FileHistoryTable.FileHistoryColumn.transfer_id}=?", arrayOf(tid))?.let { countCursor ->
                                    if (countCursor.moveToFirst()) {
                                        val fileCount = countCursor.getInt(0)

                                        db.rawQuery("SELECT SUM(${FileHistoryTable.FileHistoryColumn.file_length}) FROM file_history \n" +
                                                "WHERE ${FileHistoryTable.FileHistoryColumn.transfer_id}=?", arrayOf(tid))?.let { lengthCursor ->
                                            if (lengthCursor.moveToFirst()) {
                                                val fileLength = lengthCursor.getLong(0)

                                                db.rawQuery("SELECT SUM(${FileHistoryTable.FileHistoryColumn.transfer_size}) FROM file_history \n" +
                                                        "WHERE ${FileHistoryTable.FileHistoryColumn.transfer_id}=?", arrayOf(tid))?.let { sizeCursor ->
                                                    if (sizeCursor.moveToFirst()) {
                                                        val transferSize = sizeCursor.getLong(0)

                                                        db.execSQL("UPDATE transfer_history \n" +
                                                                "SET ${TransferHistoryTable.Column.file_count}=?, \n" +
                                                                "${TransferHistoryTable.Column.file_size}=?, \n" +
                                                                "${TransferHistoryTable.Column.transfer_size}=? \n" +
                                                                "WHERE ${TransferHistoryTable.Column.transfer_id}=?", arrayOf<Any?>(fileCount, fileLength, transferSize, tid))
                                                    }
                                                    sizeCursor.close()
                                                }
                                            }
                                            lengthCursor.close()
                                        }
                                    }
                                    countCursor.close()
                                }
                            } while (transfers.moveToNext())
                        }
                        transfers.close()
                    }
                } catch (e: Exception) {
                    Logger.logException(this@Database, e)
                }
            }
            // Uses <= so that a version 1 file also goes through these steps after the block
            // above.
            if (oldVersion <= 2) {
                Table.schema.let {
                    // hasColumn only scans table_info rows from position 14 onward. The && skips
                    // the use_storage add when peer_state fails, and either failure drops
                    // transfer_history with all its rows and recreates it from
                    // TransferHistoryTable.createSql.
                    if (!(it.addColumnIfMissing(db, "transfer_history", TransferHistoryTable.Column.peer_state.name, "INTEGER DEFAULT 0", 14)
                                    && it.addColumnIfMissing(db, "transfer_history", TransferHistoryTable.Column.use_storage.name, "INTEGER DEFAULT 0", 14))) {
                        // failed to add some column. recreate table and use defaults
                        try {
                            db.execSQL("DROP TABLE IF EXISTS transfer_history;")
                            db.execSQL(TransferHistoryTable.createSql)
                        } catch (e: Exception) {
                        }
                    }
                    var addFileName = false
                    val cur: Cursor? = try {
                        db.rawQuery("pragma table_info(file_history);", null)
                    } catch (e: Exception) {
                        null
                    }
                    cur?.let {
                        // Only the last column is checked, and if it is not file_name the column
                        // is treated as missing. An empty or unreadable table_info leaves
                        // addFileName false.
                        if (it.moveToLast()) {
                            if (it.getString(it.getColumnIndex("name")) != FileHistoryTable.FileHistoryColumn.file_name.name) {
                                addFileName = true
                            }
                        }
                        it.close()
                    }
                    if (addFileName) {
                        try {
                            db.execSQL("ALTER TABLE file_history ADD COLUMN ${FileHistoryTable.FileHistoryColumn.file_name} TEXT DEFAULT NULL;")
                            val tableName = "file_history"
                            val indices = arrayOf<Any>(FileHistoryTable.FileHistoryColumn.transfer_id)
                            val builder = StringBuilder()
                            for (i in indices.indices) {
                                // Builds one statement per entry, numbered from 1, so this single
                                // entry yields the index file_history_index1 on the transfer_id
                                // column.
                                builder.append("create index IF NOT EXISTS ${tableName}_index${i + 1} on $tableName(${indices[i]});\n")
                            }
                            db.execSQL(builder.toString())
                        } catch (e: Exception) {
                            // failed to add some column. recreate table and use defaults
                            try {
                                // Recreating file_history discards its rows when either the column
                                // step or the index step fails.
                                db.execSQL("DROP TABLE IF EXISTS file_history;")
                                db.execSQL(FileHistoryTable.createSql)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }

        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
        }

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The default SQLiteOpenHelper downgrade throws, so opening a file whose version is
            // newer than the one passed in fails.
            super.onDowngrade(db, oldVersion, newVersion)
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // Every table gets onOpenTable first. Then any registered table absent from the file
            // is created, and only that table receives onUpgradeTable, which covers tables added
            // after the file was first made.
            tables.forEach {
                it.value.onOpenTable(db)
            }
            (this@Database as HistoryDatabase).tables.forEach {
               if (tableChecker.createTableIfNotExists(db, it.value.tableName, it.value.getCreateSql())) {
                   it.value.onUpgradeTable(db)
               }
            }
        }
    }

    /**
     * Synchronized on this Database, the same lock runInTransaction takes, so concurrent first
     * opens do not race inside the helper.
     */
    @Synchronized
    override fun getWritableDatabase() : SQLiteDatabase {
        return helper.writableDatabase
    }

    @Synchronized
    override fun getReadableDatabase() : SQLiteDatabase {
        return helper.readableDatabase
    }

    /**
     * Keyed by the enum T, filled by createTables, and read by the helper callbacks and getTable.
     */
    val tables = HashMap<T, Table>()

    /**
     * Registers one table per HistoryDatabase.HistoryTable. onCreate and onOpen iterate this map, so
     * it must be filled before the database is first opened, or no tables are created.
     */
    fun createTables(context: Context) {
        val database = this as HistoryDatabase
        database.tables[HistoryDatabase.HistoryTable.FileHistory] = FileHistoryTable(database)
        database.tables[HistoryDatabase.HistoryTable.MyDevices] = MyDevicesTable(database)
        database.tables[HistoryDatabase.HistoryTable.ReceivedKeys] = ReceivedKeysTable(database)
        database.tables[HistoryDatabase.HistoryTable.RecentDevices] = RecentDeviceTable(database)
        database.tables[HistoryDatabase.HistoryTable.TransferHistory] = TransferHistoryTable(database)
        database.tables[HistoryDatabase.HistoryTable.MyLink] = MyLinkTable(database)
        database.tables[HistoryDatabase.HistoryTable.Devices] = DevicesTable(database)
    }

    /**
     * Casts the stored Table to R at the call site, so a missing key or a table of another class
     * makes the cast throw.
     */
    inline fun <reified R> getTable(key: T) : R {
        return tables[key] as R
    }
}
