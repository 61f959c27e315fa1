/*
 * Tests HistoryDatabase and its tables on Robolectric's SQLite. Each test instance opens a
 * database named history.db, writes rows through the table classes, and reads them back with
 * queryInto and the TransferHistoryMapper or FileHistoryMapper objects. The tests cover table
 * creation, transfer history with its files (including deletes and clearing), and upgrades of
 * hand-built version 1 and 2 files to version 3. They also cover the unread ordering of received
 * keys, how recent devices are stored and looked up, and the reset of trusted devices.
 */
package com.lanlazo.sdk.transfer.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.lanlazo.sdk.transfer.model.DeviceType
import com.lanlazo.sdk.transfer.model.TransferMode
import com.lanlazo.sdk.transfer.model.TransferState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = HistoryDatabase(context, "history.db")

    private fun tableNames(sqlite: SQLiteDatabase) =
        sqlite.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    /**
     * fileSize 30 matches the two files of 10 and 20 bytes that the test attaches to t1.
     */
    private fun history(id: String) = TransferHistoryTable.TransferHistory(id, "123456", TransferState.SEND_DIRECTLY).apply {
        transferType = TransferMode.DIRECT
        peerDeviceId = "peer"
        fileCount = 2
        fileSize = 30
    }

    private fun file(id: String, name: String, length: Long) = FileHistoryTable.FileHistoryItem().apply {
        transferId = id; path = "/d/$name"; fileName = name; fileLength = length; transferSize = length
    }

    private fun readHistory() = db.getTransferHistory().queryInto(ArrayList<TransferHistoryTable.TransferHistory>(),
        null, null, null, null, null, null, null, TransferHistoryMapper)

    private fun readFiles() = db.getFileHistory().queryInto(ArrayList<FileHistoryTable.FileHistoryItem>(),
        null, null, null, null, null, null, null, FileHistoryMapper)

    @Test
    fun opensAndCreatesEveryTable() {
        assertTrue(tableNames(db.getReadableDatabase()).containsAll(listOf("transfer_history", "file_history",
            "my_devices", "received_keys", "recent_device", "my_link", "devices")))
    }

    @Test
    fun historyIsWrittenReadBackAndDeletedWithItsFiles() {
        db.getTransferHistory().insertRecord(history("t1"))
        db.getTransferHistory().insertRecord(history("t2"))
        db.getFileHistory().insertAll(listOf(file("t1", "a.txt", 10), file("t1", "b.txt", 20), file("t2", "c.txt", 5)))

        val t1 = readHistory().first { it.transferId == "t1" }
        assertEquals(TransferState.SEND_DIRECTLY, t1.mode)
        assertEquals(TransferMode.DIRECT, t1.transferType)
        assertEquals("peer", t1.peerDeviceId)
        assertEquals(30L, t1.fileSize)
        assertEquals(setOf("a.txt", "b.txt"), readFiles().filter { it.transferId == "t1" }.map { it.fileName }.toSet())
        // The parcel is rewound to position 0 before reading, and the test's class loader lets the
        // Parcelable class resolve; the five fields checked below must survive the round trip.
        val parcel = Parcel.obtain().apply { writeBundle(Bundle().apply { putParcelable("history", t1) }); setDataPosition(0) }
        val handedOver = parcel.readBundle(javaClass.classLoader)!!.getParcelable<TransferHistoryTable.TransferHistory>("history")!!
        assertEquals(listOf<Any?>("t1", TransferState.SEND_DIRECTLY, TransferMode.DIRECT, "peer", 30L),
            listOf(handedOver.transferId, handedOver.mode, handedOver.transferType, handedOver.peerDeviceId, handedOver.fileSize))

        // Deleting t1 removes its history row and both of its file rows, leaving t2 and c.txt.
        db.deleteTransfer("t1")
        assertEquals(listOf("t2"), readHistory().map { it.transferId })
        assertEquals(listOf("c.txt"), readFiles().map { it.fileName })

        // The clear action empties both the history table and the file table.
        HistoryClearAction(db).invoke()
        assertTrue(readHistory().isEmpty())
        assertTrue(readFiles().isEmpty())
    }

    @Test
    fun olderFilesAreUpgraded() {
        // Each pass hand-builds an older schema: version 1 lacks the count and size columns,
        // version 2 has them with default 0, and file_history has no file_name in either.
        for (version in 1..2) {
            val name = "old$version.db"
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null).use {
                val columns = "transfer_id TEXT PRIMARY KEY, key TEXT, link TEXT, mode TEXT, transfer_type TEXT, expire_time DATETIME, " +
                        "state TEXT, detailed_state TEXT, error TEXT, peer_device_id TEXT, cancel_by_opponent BOOLEAN, " +
                        "start_time DATETIME, finish_time DATETIME, temporary BOOLEAN DEFAULT 0"
                it.execSQL("CREATE TABLE transfer_history ($columns" +
                        (if (version == 2) ", file_count INTEGER DEFAULT 0, file_size INTEGER DEFAULT 0, transfer_size INTEGER DEFAULT 0" else "") + ")")
                it.execSQL("CREATE TABLE file_history (transfer_id TEXT, path TEXT, transfer_size INTEGER, file_length INTEGER)")
                // The stored mode and type use the old spellings, which the upgrade must map to
                // SEND_DIRECTLY and DIRECT.
                it.execSQL("INSERT INTO transfer_history (transfer_id, key, mode, transfer_type) VALUES ('t', '111222', 'SEND_2DEVICE', 'direct')")
                it.execSQL("INSERT INTO file_history VALUES ('t', '/a', 100, 100), ('t', '/b', 200, 300)")
                // This version number is what the upgrade starts from, and the same file must
                // report version 3 after HistoryDatabase opens it.
                it.version = version
            }
            val upgraded = HistoryDatabase(context, name)
            val row = upgraded.getTransferHistory().queryInto(ArrayList<TransferHistoryTable.TransferHistory>(),
                null, null, null, null, null, null, null, TransferHistoryMapper).single()
            assertEquals(TransferState.SEND_DIRECTLY, row.mode)
            assertEquals(TransferMode.DIRECT, row.transferType)
            assertEquals(0, row.peerState)
            assertFalse(row.useStorage)
            // Only version 1 gets its totals rebuilt from file_history: 2 files, file size 100 +
            // 300 = 400 and transfer size 100 + 200 = 300.
            if (version == 1) {
                assertEquals(2, row.fileCount)
                assertEquals(400L, row.fileSize)
                assertEquals(300L, row.transferSize)
            }
            val files = upgraded.getFileHistory().queryInto(ArrayList<FileHistoryTable.FileHistoryItem>(),
                null, null, null, null, null, null, null, FileHistoryMapper)
            assertEquals(2, files.size)
            // The file_name column did not exist before, so upgraded rows read null.
            assertNull(files[0].fileName)
            assertEquals(3, upgraded.getReadableDatabase().version)
        }
    }

    @Test
    fun receivedKeysListUnreadNewestFirstAndDelete() {
        val table = db.getTable<ReceivedKeysTable>(HistoryDatabase.HistoryTable.ReceivedKeys)
        fun key(k: String, sentAt: Int, read: Boolean) = ReceivedKeysTable.ReceivedKey(key = k, fileCount = 1, fileSize = 9,
            sentAt = sentAt, expireAt = sentAt + 600, deviceId = "dev", read = read)
        // The keys are sent at 100, 300 and 200, and 222222 is already read, so the unread list
        // runs 333333 (200) before 111111 (100).
        val older = key("111111", 100, false)
        table.insert(older)
        table.insert(key("222222", 300, true))
        table.insert(key("333333", 200, false))
        // insert writes the new row id back into the object, which deleteById then uses and
        // reports one row removed.
        assertTrue(older.rowId > 0)

        assertEquals(listOf("333333", "111111"), table.queryUnread().map { it.key })
        assertEquals(1, table.deleteById(older.rowId))
        assertEquals(listOf("333333"), table.queryUnread().map { it.key })
    }

    @Test
    fun recentDevicesAreStoredFoundCountedAndUpdated() {
        val table = db.getTable<RecentDeviceTable>(HistoryDatabase.HistoryTable.RecentDevices)
        table.insertDevice(RecentDeviceTable.Device("d1").apply { profileName = "Phone"; type = DeviceType.Android; isHidden = true })
        // An upsert keyed by device_id adds the device name without losing the profile name or
        // type stored by insertDevice.
        table.upsertDevice(ContentValues().apply { put("device_id", "d1"); put("device_name", "Pixel") })
        // Values without a device_id change nothing and return 0.
        assertEquals(0L, table.upsertDevice(ContentValues().apply { put("device_name", "no id") }))

        val d1 = table.findByDeviceId("d1")!!
        // With both a profile name and a device name stored, displayName gives the profile name.
        assertEquals("Phone", d1.displayName)
        assertEquals("Pixel", d1.deviceName)
        assertEquals(DeviceType.Android, d1.type)
        assertNull(table.findByDeviceId("nobody"))
        // id_server is not a stored row; it resolves to the same instance held in the static
        // devicesByConnection map.
        assertSame(RecentDeviceTable.devicesByConnection["id_server"], table.findByDeviceId("id_server"))
        assertEquals(1, table.countByDeviceId("d1"))
        // A blank id matches no row.
        assertEquals(0, table.countByDeviceId(" "))

        // updateTransfer records the last transfer id and time and also clears the isHidden flag
        // set at insert.
        table.updateTransfer("d1", "t9", "FINISHED", 1234L)
        table.findByDeviceId("d1")!!.let {
            assertEquals("t9", it.lastTransferId)
            assertEquals(1234L, it.lastTransferTime)
            assertFalse(it.isHidden)
        }
    }

    @Test
    fun trustedDeviceUpdaterResetsOnlyTrustedDevices() {
        val table = db.getTable<RecentDeviceTable>(HistoryDatabase.HistoryTable.RecentDevices)
        table.insertDevice(RecentDeviceTable.Device("a").apply { isTrusted = true })
        table.insertDevice(RecentDeviceTable.Device("b").apply { isTrusted = true })
        table.insertDevice(RecentDeviceTable.Device("c"))

        // The updater changes only trusted rows and returns how many it changed, so 2 of the 3
        // devices are reset.
        assertEquals(2, TrustedDeviceUpdater(table).invoke(ContentValues().apply { put("is_trusted", false) }))
        assertFalse(table.findByDeviceId("a")!!.isTrusted)
        assertFalse(table.findByDeviceId("b")!!.isTrusted)
    }
}
