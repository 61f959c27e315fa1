/*
 * Runs TransferDelegate end to end against the in-process host that SdkHost.start brings up. A
 * sending and a receiving delegate are paired through the key the sender is issued. Recorder
 * subclasses the delegate and records which callbacks fired and in what order, along with the
 * latest key, progress pair and result. Each test polls those fields with waitFor, then checks
 * them and the delegate's own getters. SendAnywhere is shut down after every test, so the next
 * test starts a fresh host from its field initializer.
 */
package com.lanlazo.sdk.transfer

import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferDelegateTest {
    /**
     * JUnit builds a new instance for each test method, so this initializer starts the host again
     * before every test.
     */
    private val settings = SdkHost.start()
    /**
     * The two files hold 5 and 4 bytes, so a complete transfer totals 9 bytes, which is the size
     * the assertions below expect.
     */
    private val files = listOf(SdkTransferManager.FileEntry(file("a.txt", "alpha")), SdkTransferManager.FileEntry(file("b.txt", "beta")))

    @After
    fun shutdown() = SendAnywhere.shutdown()

    private class Recorder : TransferDelegate(app) {
        // A LinkedHashSet keeps the order of first calls and drops repeats, so the call lists
        // compare which distinct callbacks fired and in what order, not how many times each fired.
        val calls = LinkedHashSet<String>()
        var key: String? = null
        // Only the latest progress and max pair is kept, and a finished transfer is expected to
        // end at 10000 to 10000.
        var progress = 0 to 0
        var result: SendAnywhere.TransferResult? = null
        override fun onCommandStart() { calls += "start" }
        override fun onKeyUpdated(key: String) { calls += "key"; this.key = key }
        override fun onTransferStart() { calls += "transfer" }
        override fun onProgress(progress: Int, max: Int, fileIndex: Int, file: TransferTask.FileState) { this.progress = progress to max }
        override fun onCommandFinish(result: SendAnywhere.TransferResult) { calls += "finish"; this.result = result }
    }

    @Test
    fun sendAndReceiveReportTheirSteps() {
        val sender = Recorder().apply { send(files) }
        // The receiver needs the key, so the test waits for the sender's onKeyUpdated first, and
        // at that point the sender must not be finished yet.
        waitFor { sender.key != null }
        assertFalse(sender.isFinished())
        val receiver = Recorder().apply { receive(sender.key!!) }
        waitFor { sender.result != null && receiver.result != null }

        assertEquals(listOf("start", "key", "transfer", "finish"), sender.calls.toList())
        // The receiver is given the key rather than issued one, so it never gets the key callback.
        assertEquals(listOf("start", "transfer", "finish"), receiver.calls.toList())
        for ((delegate, type) in listOf(sender to SendAnywhere.TransferType.SEND, receiver to SendAnywhere.TransferType.RECEIVE)) {
            assertEquals(type, delegate.result!!.type)
            assertEquals(SendAnywhere.TransferState.SUCCEEDED, delegate.result!!.state)
            assertEquals(2, delegate.result!!.transferredFileCount)
            assertEquals(10000 to 10000, delegate.progress)
            // Both sides report 2 files, 9 bytes to transfer and 9 transferred (5 + 4), progress
            // at its 10000 maximum, and a detailed state of 257.
            assertEquals(listOf<Any>(2, 9L, 9L, 10000, 257), listOf(delegate.getFileCountToTransfer(), delegate.getSizeToTransfer(),
                delegate.getTransferredSize(), delegate.getProgress(), delegate.getDetailedState()))
            assertTrue(delegate.isFinished() && delegate.isTransferStarted && !delegate.hasError && !delegate.isCanceled)
        }
    }

    @Test
    fun uploadSharesALink() {
        val sharer = Recorder().apply { upload(files) }
        waitFor { sharer.result != null }
        // An upload needs no receiver to finish; its key is six digits and its result type is
        // SHARE.
        assertTrue(sharer.key!!.matches(Regex("\\d{6}")))
        assertEquals(SendAnywhere.TransferType.SHARE, sharer.result!!.type)
        assertEquals(SendAnywhere.TransferState.SUCCEEDED, sharer.result!!.state)
    }

    @Test
    fun cancelStopsTheTransferOnBothSides() {
        // The property is set for this test only, and the finally block clears it so later tests
        // in the same JVM don't inherit it; the 300000-byte file gives the cancel a running
        // transfer to interrupt.
        System.setProperty("paprika.server.chunkDelayMs", "200")
        try {
            val big = SdkTransferManager.FileEntry(file("big.txt", "x".repeat(300000)))
            val sender = Recorder().apply { send(listOf(big)) }
            waitFor { sender.key != null }
            val receiver = Recorder().apply { receive(sender.key!!) }
            // The cancel waits until the receiver has seen bytes, so it lands in the middle of the
            // transfer rather than before it starts.
            waitFor { receiver.progress.first > 0 }
            sender.cancel()
            waitFor { sender.result != null && receiver.result != null }
            assertEquals(SendAnywhere.TransferState.CANCELLED, sender.result!!.state)
            // Only the side that cancelled sees isCanceled without isOtherPartyCanceled, and its
            // peer is flagged as cancelled by the other party.
            assertTrue(sender.isCanceled && !sender.isOtherPartyCanceled)
            assertTrue(receiver.isOtherPartyCanceled)
        } finally {
            System.clearProperty("paprika.server.chunkDelayMs")
        }
    }

    @Test
    fun wrongKeyFails() {
        // The key "99999x" matches no sender, so the receiver finishes FAILED with hasError set
        // and last error 532.
        val receiver = Recorder().apply { receive("99999x") }
        waitFor { receiver.result != null }
        assertEquals(SendAnywhere.TransferState.FAILED, receiver.result!!.state)
        assertTrue(receiver.hasError)
        assertEquals(532, receiver.getLastError())
    }
}
