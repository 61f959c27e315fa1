package com.lanlazo.sdk.transfer

import android.content.ComponentName
import android.os.Looper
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

    fun start(): SendAnywhere.Settings {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TransferService::class.java),
            Robolectric.buildService(TransferService::class.java).create().get().onBind(null))
        SendAnywhere.init(app, "test-api-key")
        return SendAnywhere.getSettings(app).apply { downloadDir = File(app.filesDir, "received") }
    }

    fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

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
