package com.lanlazo.sdk.transfer

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.service.TransferService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The Android host's part in a test: the app starts the SDK, the host binds TransferService and
 * runs the main looper.
 */
object SdkHost {
    val app get() = RuntimeEnvironment.getApplication()

    lateinit var service: TransferService

    fun start(): SendAnywhere.Settings {
        service = Robolectric.buildService(TransferService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TransferService::class.java), service.onBind(null))
        SendAnywhere.init(app, "test-api-key")
        return SendAnywhere.getSettings(app).apply { downloadDir = File(app.filesDir, "received") }
    }

    fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    /** A delegate as an app writes one, keeping what the SDK tells it. */
    open class Delegate : TransferDelegate(app) {
        var key: String? = null
        var started = false
        var result: SendAnywhere.TransferResult? = null
        override fun onKeyUpdated(key: String) { this.key = key }
        override fun onTransferStart() { started = true }
        override fun onCommandFinish(result: SendAnywhere.TransferResult) { this.result = result }
    }

    /** A direct send of the files, once the server has given it a key. */
    fun send(vararg files: File) = Delegate().apply {
        send(files.map { SdkTransferManager.FileEntry(it) })
        waitFor { key != null }
    }

    /** The files shared as a link, once they are on the server. */
    fun shareLink(vararg files: File) = Delegate().apply {
        upload(files.map { SdkTransferManager.FileEntry(it) })
        waitFor { result != null }
    }

    fun receive(key: String) = Delegate().apply { receive(key) }

    /** A direct send received by its key, once both ends finished. */
    fun sendAndReceive(vararg files: File): Pair<Delegate, Delegate> {
        val sender = send(*files)
        val receiver = receive(sender.key!!)
        waitFor { sender.result != null && receiver.result != null }
        return sender to receiver
    }

    /** A content URI of the app's files, as another app's provider would hand it over. */
    fun contentUri(name: String, text: String): Uri {
        file(name, text)
        Robolectric.setupContentProvider(Files::class.java, "sdk.test.files")
        return Uri.parse("content://sdk.test.files/$name")
    }

    class Files : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Waits for the answer that an SDK call hands to its listener on the main looper. */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        waitFor { result != null }
        return result!!
    }

    /** Lets the database tasks queued so far run. */
    fun flushDatabase() {
        ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Database.ordinal]!!.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
