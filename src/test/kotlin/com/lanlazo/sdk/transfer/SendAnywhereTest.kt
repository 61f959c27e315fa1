/*
 * Robolectric tests of the public SDK calls for history, recent devices, received notifications,
 * key deletion and nearby publishing. Each test instance starts the SDK through SdkHost when it is
 * built and shuts it down after the test. The private helpers wrap each listener-based query in
 * SdkHost.answer, so a test reads the answer as a return value once the main looper delivers it.
 */
package com.lanlazo.sdk.transfer

import com.lanlazo.sdk.transfer.SdkHost.answer
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.flushDatabase
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.model2.DeviceListProvider
import com.lanlazo.sdk.transfer.push2.DeviceCache
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.PutKeyStringLambda
import com.lanlazo.sdk.transfer.request.QueryPushKeyCommand
import com.lanlazo.sdk.transfer.request.SearchNearbyCommand
import com.lanlazo.paprika.transfer.DeviceInfo
import android.os.Bundle
import android.os.Parcel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendAnywhereTest {
    /**
     * A field initializer, so each test gets a fresh init and its own settings object.
     */
    private val settings = SdkHost.start()

    @After
    fun shutdown() = SendAnywhere.shutdown()

    /**
     * Records are written by queued database tasks, so the flush lets them land before the test
     * reads them.
     */
    private fun sendAndReceive(vararg files: File) = SdkHost.sendAndReceive(*files).also { flushDatabase() }

    private fun history() = answer<List<SendAnywhere.TransferHistory>> { done ->
        SendAnywhere.getHistory(object : SendAnywhere.HistoryListener {
            override fun onGetHistory(histories: List<SendAnywhere.TransferHistory>) = done(histories)
        })
    }

    private fun devices() = answer<List<SendAnywhere.DeviceInfo>> { done ->
        SendAnywhere.getDeviceList(object : SendAnywhere.DeviceListListener {
            override fun onGetDeviceList(devices: List<SendAnywhere.DeviceInfo>) = done(devices)
        })
    }

    private fun notifications() = answer<List<SendAnywhere.ReceivedNotification>> { done ->
        SendAnywhere.getReceivedNotifications(object : SendAnywhere.ReceivedNotificationListener {
            override fun onGetReceivedNotifications(notifications: List<SendAnywhere.ReceivedNotification>) = done(notifications)
        })
    }

    @Test
    fun transfersAreRecordedInHistoryAndDeleted() {
        // Recording is off unless set; withoutRecordingNoHistoryIsKept checks that default.
        settings.setRecordTransferHistory(true)
        sendAndReceive(file("a.txt", "alpha"), file("b.txt", "beta!"))

        val histories = history()
        // One transfer leaves two records, the sender's and the receiver's.
        assertEquals(setOf(SendAnywhere.TransferType.SEND, SendAnywhere.TransferType.RECEIVE), histories.map { it.type }.toSet())
        histories.forEach {
            assertEquals(SendAnywhere.TransferState.SUCCEEDED, it.state)
            assertEquals(2, it.fileCount)
            // Each record counts both files: "alpha" is 5 bytes and "beta!" is 5, so 10 in all.
            assertEquals(10L, it.size)
        }
        // Deleting one record by id leaves only the other; deleteAllHistory then empties the list.
        SendAnywhere.deleteHistory(histories[0].id!!)
        assertEquals(listOf(histories[1].id), history().map { it.id })
        SendAnywhere.deleteAllHistory()
        assertTrue(history().isEmpty())
    }

    @Test
    fun cancelledTransferIsRecordedAsCancelled() {
        settings.setRecordTransferHistory(true)
        // Set only around this transfer and cleared in finally, so later tests run without it.
        System.setProperty("paprika.server.chunkDelayMs", "200")
        try {
            val sender = SdkHost.send(file("big.txt", "x".repeat(300000)))
            val receiver = SdkHost.receive(sender.key!!)
            // The cancel waits until the receiver has started, so both ends are in the transfer
            // when it lands.
            waitFor { receiver.started }
            sender.cancel()
            waitFor { sender.result != null && receiver.result != null }
        } finally {
            System.clearProperty("paprika.server.chunkDelayMs")
        }
        flushDatabase()
        // Both ends are recorded as CANCELLED, not only the side that cancelled.
        assertEquals(listOf(SendAnywhere.TransferState.CANCELLED, SendAnywhere.TransferState.CANCELLED), history().map { it.state })
    }

    @Test
    fun withoutRecordingNoHistoryIsKept() {
        sendAndReceive(file("a.txt", "alpha"))
        assertTrue(history().isEmpty())
    }

    @Test
    fun peersAreRecordedAsDevicesAndDeleted() {
        sendAndReceive(file("a.txt", "alpha"))
        // A single transfer leaves exactly one peer in the device list.
        val peer = devices().single()
        assertEquals(peer.id, answer<SendAnywhere.DeviceInfo?> { done ->
            SendAnywhere.getDevice(peer.id, object : SendAnywhere.DeviceListener {
                override fun onGetDevice(device: SendAnywhere.DeviceInfo?) = done(device)
            })
        }?.id)

        val table = TransferContext.instance!!.sessionManager.recentDevices
        // Trust is set on the peer by a raw upsert and on a second device by insert, so the reset
        // below is checked against both.
        table.upsertDevice(android.content.ContentValues().apply { put("device_id", peer.id); put("is_trusted", true) })
        table.insertDevice(RecentDeviceTable.Device("other").apply { isTrusted = true })
        assertTrue(devices().all { it.isTrusted == true })
        SendAnywhere.resetAllTrustedDevices()
        // The reset runs as a database task and is flushed before the list is read.
        flushDatabase()
        assertTrue(devices().none { it.isTrusted == true })

        SendAnywhere.deleteDevice("other")
        // Deleting "other" leaves only the peer from the transfer.
        assertEquals(listOf(peer.id), devices().map { it.id })
        SendAnywhere.deleteAllDevices()
        assertTrue(devices().isEmpty())
    }

    @Test
    fun deviceLookupsAnswerOnceAndFollowTheLastTransfer() {
        // getDevice with an empty id must answer exactly once; the count is checked at the end,
        // after two transfers have run.
        var emptyIdAnswers = 0
        SendAnywhere.getDevice("", object : SendAnywhere.DeviceListener {
            override fun onGetDevice(device: SendAnywhere.DeviceInfo?) { emptyIdAnswers++ }
        })
        sendAndReceive(file("a.txt", "alpha"))
        val peer = devices().single().id!!
        val cache = TransferContext.instance!!.deviceCache
        fun cached() = answer<RecentDeviceTable.Device> { done ->
            cache.getDevice(peer, object : DeviceCache.DeviceCacheCallback {
                override fun onDevice(deviceId: String) {}
                override fun onDeviceRecord(deviceId: String, device: RecentDeviceTable.Device?) = done(device!!)
            })
        }
        cached()
        // A null callback must be accepted without throwing.
        cache.getDevice(peer, null)

        sendAndReceive(file("b.txt", "beta"))
        // After the second transfer, the cache hands back the lastTransferId now in the table
        // rather than the one it held from the first lookup.
        assertEquals(TransferContext.instance!!.sessionManager.recentDevices.findByDeviceId(peer)!!.lastTransferId, cached().lastTransferId)
        assertEquals(1, emptyIdAnswers)
    }

    @Test
    fun deviceListOfAnEmptyIdIsTheTableAndSurvivesAParcel() {
        TransferContext.instance!!.sessionManager.recentDevices.insertDevice(RecentDeviceTable.Device("d1").apply { deviceName = "Tab" })
        val provider = DeviceListProvider(app)
        // An empty device_id makes the model load the whole recent-device table.
        provider.model.putExtra("device_id", "")
        provider.start(null)
        assertEquals(listOf("d1"), provider.model.recentDevices.map { it.deviceId })

        val saved = Bundle().also { provider.saveModel(it) }
        // The saved model goes through a real Parcel, so its Device records must survive
        // marshalling; the class loader lets them be rebuilt on read.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        val restored = DeviceListProvider(app).apply { restoreModel(parcel.readBundle(RecentDeviceTable::class.java.classLoader)!!) }
        assertEquals("Tab", restored.model.recentDevices.single().deviceName)

        SendAnywhere.shutdown()
        // Once the SDK is shut down, a new provider's load reports failure.
        assertFalse(DeviceListProvider(app).apply { start(null) }.model.isSuccessful)
    }

    @Test
    fun receivedNotificationsAreListedAndDeleted() {
        val keys = TransferContext.instance!!.sessionManager.receivedKeys
        for (sentAt in listOf(100, 200, 300)) {
            keys.insert(ReceivedKeysTable.ReceivedKey(key = "12345${sentAt / 100}", fileCount = 1, fileSize = 5, sentAt = sentAt,
                expireAt = sentAt + 600, deviceId = "peer", deviceName = "Pixel"))
        }
        // Each sentAt comes back multiplied by 1000 and newest first: 100, 200, 300 are listed as
        // 300000, 200000, 100000.
        assertEquals(listOf(300000L, 200000L, 100000L), notifications().map { it.sendAt })

        // Deletion takes the value as listed, not as stored.
        SendAnywhere.deleteReceivedNotification(200000L)
        assertEquals(listOf(300000L, 100000L), notifications().map { it.sendAt })
        SendAnywhere.deleteAllReceivedNotifications()
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun deletedKeyCanNotBeReceived() {
        val sharer = SdkHost.shareLink(file("a.txt", "alpha"))
        // keyKnown queries the server directly with its own command, outside the SDK's delegate.
        fun keyKnown() = QueryPushKeyCommand().apply { configure(PutKeyStringLambda(sharer.key!!)) }
            .start<QueryPushKeyCommand>(app, null).getTaskValue<Any>(256) != null
        assertTrue(keyKnown())
        SendAnywhere.deleteKey(sharer.key!!)
        // Deletion on the server is polled for rather than assumed to be immediate.
        waitFor { !keyKnown() }

        val receiver = SdkHost.receive(sharer.key!!)
        waitFor { receiver.result != null }
        assertEquals(SendAnywhere.TransferState.FAILED, receiver.result!!.state)
        assertEquals(532, receiver.getLastError())
    }

    @Test
    fun publishedDeviceIsFoundNearbyUntilClosed() {
        fun nearby(): Array<DeviceInfo> {
            val search = SearchNearbyCommand()
            search.start<SearchNearbyCommand>(app, null)
            return search.getTaskValue(256)!!
        }
        SendAnywhere.publishNearBy()
        // Each nearby() runs a fresh search, so waitFor repeats the search until the published
        // device shows up.
        waitFor { nearby().size == 1 }
        SendAnywhere.closeNearBy()
        waitFor { nearby().isEmpty() }
        assertNotNull(TransferContext.instance)
        // closeNearBy leaves the SDK running and only clears the publishing flag.
        assertFalse(TransferContext.instance!!.transferManager.publishingNearby)
    }
}
