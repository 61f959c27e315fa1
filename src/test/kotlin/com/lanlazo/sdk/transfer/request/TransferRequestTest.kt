/*
 * Robolectric tests of UploadRequest and DownloadRequest without the SDK's service or screens.
 * Uploads are built from files written under filesDir, and downloads get a proxy option object
 * aimed at the inbox folder. A request starts either on the test thread through run, which then
 * drains the main looper, or on a cached thread pool when both sides must run at once. The codes
 * read back are those BaseTask.stateToString names: 257 success, 258 cancel, 259 error and 532
 * invalid key.
 */
package com.lanlazo.sdk.transfer.request

import android.net.Uri
import android.os.Looper
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.DownloadTask
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TransferRequestTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A cached pool, so a direct send and its receiver can each hold a thread while the test
     * thread polls.
     */
    private val executor = Executors.newCachedThreadPool()
    private val source = File(app.filesDir, "out").apply { mkdirs() }
    private val inbox = File(app.filesDir, "in")
    /**
     * a holds 120000 bytes ("alpha " is 6 bytes, written 20000 times). b holds 3000 bytes running
     * 0 to 127 and then wrapping to -128 upward, so received copies can be compared exactly.
     */
    private val a = File(source, "a.txt").apply { writeText("alpha ".repeat(20000)) }
    private val b = File(source, "b.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }

    @Before
    fun apiKey() = BaseTask.setApiKey("test-key")

    private fun info(file: File) = object : UploadTask.FileInfo {
        override fun getUri(): Uri = Uri.fromFile(file)
        override fun getFileName(): String = file.name
        override fun getLength(): Long = file.length()
        // Seconds, not milliseconds: the file's time in ms divided by 1000.
        override fun getLastModified(): Long = file.lastModified() / 1000
    }

    /**
     * A dynamic proxy that answers only the download path (the inbox) and duplicate renaming.
     * Every other method gets null, which the proxy turns into a NullPointerException if that
     * method returns a primitive.
     */
    private fun options() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadTask.IOption::class.java)) { _, m, _ ->
        when (m.name) {
            "getDownloadPath" -> Uri.fromFile(inbox)
            "isRenameOfDuplicated" -> true
            else -> null
        }
    } as DownloadTask.IOption

    private fun upload(mode: TransferTask.Mode, vararg files: File) = UploadRequest().apply { putFiles(files.map { info(it) }, mode) }

    /** Runs the task on this (the main) thread, then delivers its events, which the engine posts to the main looper. */
    private fun <T : TaskController> T.run(): T = start<T>(app, null).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun shareLink(): UploadRequest = upload(TransferTask.Mode.UPLOAD, a, b).run()

    private fun download(key: String): DownloadRequest =
        DownloadRequest().apply { putDownloadParams(key); options = options() }.run()

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, idling the main looper each round so posted events reach the
        // observers; the final assert fails the test on timeout.
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Starts a direct send on the executor and returns it with its key once the server gave one. */
    private fun directSend(): Pair<UploadRequest, String> {
        val send = upload(TransferTask.Mode.DIRECT, a, b)
        var key: String? = null
        send.addTaskEventListener(object : TransferProgress.KeyObserver() {
            // Called on the main thread, so the key only appears while waitFor idles the looper.
            override fun onKeyChanged(sender: TransferProgress, value: String?) {
                key = value
            }
        })
        send.start<UploadRequest>(app, executor)
        waitFor { key != null }
        return send to key!!
    }

    @Test
    fun directSendIsReceivedByKeyWithItsProgress() {
        val (send, key) = directSend()
        assertTrue(key.matches(Regex("\\d{6}")))

        val events = ArrayList<String>()
        var lastProgress = 0
        val receive = DownloadRequest().apply {
            putDownloadParams(key)
            options = options()
            addObserver(object : TaskController.TaskObserver() {
                override fun onBegin(sender: TaskController) { events += "task begins" }
                override fun onEnd(sender: TaskController) { events += "task ends" }
            })
            addObserver(object : TransferProgress.ProgressObserver() {
                override fun onStarted(sender: TransferProgress) { events += "first file" }
                override fun onFileStarted(sender: TransferProgress, index: Int, count: Int, file: TransferTask.FileState) { events += "begin $index" }
                override fun onFileCompleted(sender: TransferProgress, index: Int, count: Int, file: TransferTask.FileState) { events += "end $index" }
                override fun onCompleted(sender: TransferProgress) { events += "all done" }
                override fun onFileProgress(sender: TransferProgress, num: Int, denom: Int, index: Int, file: TransferTask.FileState) { lastProgress = num }
            })
        }.run()

        assertEquals(0, receive.lastError)
        assertEquals(257, receive.detailedState)
        // Task begin and end wrap the progress events, with one begin/end pair per file, indices 0
        // then 1.
        assertEquals(listOf("task begins", "first file", "begin 0", "end 0", "begin 1", "end 1", "all done", "task ends"), events)
        // Only the last num is kept; after the second file it must be 10000.
        assertEquals(10000, lastProgress)
        // 120000 + 3000 = 123000 bytes.
        assertEquals(a.length() + b.length(), receive.sizeTransferred)
        assertEquals(a.readText(), File(inbox, "a.txt").readText())
        assertArrayEquals(b.readBytes(), File(inbox, "b.bin").readBytes())
        waitFor { send.isFinished }
        assertEquals(257, send.detailedState)
        // The send's value under 260 must be the DIRECT mode it was built with.
        assertEquals(TransferTask.Mode.DIRECT, send.getTaskValue<TransferTask.Mode>(260))
    }

    @Test
    fun sessionStartsOnceAndCompletesWithoutItsExcludedFiles() {
        val empty = File(source, "empty.txt").apply { writeText("") }
        val send = upload(TransferTask.Mode.UPLOAD, empty, a, b).run()
        val events = ArrayList<String>()
        DownloadRequest().apply {
            // empty.txt is zero bytes, and the pattern matches empty.txt and a.txt but not b.bin.
            // The session must still report one start and one completion.
            putDownloadParams(send.transferKey!!, java.util.regex.Pattern.compile(".*\\.txt"))
            options = options()
            addObserver(object : TransferProgress.ProgressObserver() {
                override fun onStarted(sender: TransferProgress) { events += "first file" }
                override fun onCompleted(sender: TransferProgress) { events += "all done" }
            })
        }.run()
        assertEquals(listOf("first file", "all done"), events)
    }

    @Test
    fun shareLinkIsDownloadedByKeyAndByLink() {
        val share = shareLink()
        assertEquals(257, share.detailedState)
        val key = share.transferKey!!
        // The string under 4096 must end with the key and is later downloaded in place of it.
        val link = share.getTaskValue<String>(4096)!!
        assertTrue(link.endsWith(key))
        assertEquals(true, share.getTaskValue<Boolean>(4100))

        assertEquals(257, download(key).detailedState)
        assertEquals(a.readText(), File(inbox, "a.txt").readText())
        val byLink = download(link)
        assertEquals(257, byLink.detailedState)
        // The second download writes into the same inbox, and with duplicate renaming on, the
        // second b.bin is expected as b(1).bin.
        assertArrayEquals(b.readBytes(), File(inbox, "b(1).bin").readBytes())
    }

    @Test
    fun unknownKeyFailsWithInvalidKey() {
        val receive = download("99999x")
        assertEquals(532, receive.lastError)
        assertEquals(259, receive.detailedState)
    }

    @Test
    fun cancelOnOneSideEndsBoth() {
        System.setProperty("paprika.server.chunkDelayMs", "300")
        try {
            val (send, key) = directSend()
            val receive = DownloadRequest().apply {
                putDownloadParams(key)
                options = options()
                addObserver(object : TransferProgress.ProgressObserver() {
                    // The receiver cancels the sending side from its progress callback, on the
                    // first progress event and any later one.
                    override fun onFileProgress(sender: TransferProgress, num: Int, denom: Int, index: Int, file: TransferTask.FileState) = send.cancel()
                })
            }.start<DownloadRequest>(app, executor)
            waitFor { receive.isFinished && send.isFinished }

            assertEquals(258, receive.detailedState)
            assertTrue(receive.isCompleted)
            // No partial a.txt may remain in the inbox after the cancel.
            assertFalse(File(inbox, "a.txt").exists())
            assertEquals(258, send.detailedState)
            // Both end cancelled, yet only the receiving side reports isCompleted.
            assertFalse(send.isCompleted)
        } finally {
            System.clearProperty("paprika.server.chunkDelayMs")
        }
    }
}
