/*
 * Copies a content URI from SdkHost.contentUri with FileUtils.copyToFile. It passes text/plain as
 * the type and null for the last two arguments, and expects the file at the returned path to hold
 * the URI's text.
 */
package com.lanlazo.sdk.transfer.log

import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.contentUri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Test
    fun copiesAProviderFileWhoseCursorHasNoMimeTypeColumn() {
        val target = File(app.cacheDir, "copies").apply { mkdirs() }
        val copy = FileUtils.copyToFile(app, contentUri("notes.txt", "text"), "text/plain", target, null, null)
        assertEquals("text", File(copy!!.path!!).readText())
    }
}
