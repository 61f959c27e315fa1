/*
 * Tests ReceiveActivity, the screen that takes a key or link and downloads its files. Each test
 * shares a file through SdkHost to get a valid key, launches the screen from a SendAnywhere call,
 * and polls until the screen finishes or shows an error. A successful download leaves the file in
 * the download directory and opens ActivityActivity next. A bad key keeps the screen open with its
 * error until the input is edited.
 */
package com.lanlazo.sdk.transfer.activity

import android.view.KeyEvent
import android.view.View
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SdkHost
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.SendAnywhere
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiveActivityTest {
    private val settings = SdkHost.start()

    @After
    fun shutdown() = SendAnywhere.shutdown()

    /**
     * Returns the raw key paired with its web link form.
     */
    private fun shareLink(): Pair<String, String> {
        val key = SdkHost.shareLink(file("a.txt", "alpha")).key!!
        return key to "https://filelink.example/web/link/$key"
    }

    /** Starts the screen from the intent that the SDK's call hands to the host. */
    private fun launch(start: () -> Unit): ReceiveActivity {
        start()
        return Robolectric.buildActivity(ReceiveActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun keyGivenAsLinkIsDownloadedThenActivityOpens() {
        val (key, link) = shareLink()
        // For a link that ends in the key, the builder's "key" extra holds just the key.
        assertEquals(key, SendAnywhere.ReceiveIntentBuilder(app).setKey("https://shortlink.example/$key").build()!!.getStringExtra("key"))
        val activity = launch { SendAnywhere.startReceiveActivity(app, link) }
        // Given a link, the screen starts downloading at once and finishes when done, then opens
        // ActivityActivity.
        waitFor { activity.isFinishing }
        assertEquals("alpha", File(settings.downloadDir, "a.txt").readText())
        assertEquals(ActivityActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun typedKeyIsDownloadedOnEnter() {
        val (key, _) = shareLink()
        val activity = launch { SendAnywhere.startReceiveActivity(app) }
        val button = activity.findViewById<View>(R.id.buttonDownload)
        // Blank input keeps the download button disabled, a key enables it, and Enter on the input
        // submits the key the way the button would.
        activity.keyInput.setText("   ")
        assertFalse(button.isEnabled)
        activity.keyInput.setText(key)
        assertTrue(button.isEnabled)
        activity.keyInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor { activity.isFinishing }
        assertTrue(File(settings.downloadDir, "a.txt").exists())
    }

    @Test
    fun wrongKeyShowsTheErrorAndAllowsARetry() {
        val activity = launch { SendAnywhere.startReceiveActivity(app, "99999x") }
        // An unknown key shows the invalid-key message and leaves the screen open with the button
        // disabled.
        waitFor { activity.errorLayout.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.sdk_message_invalid_key), activity.errorText.text.toString())
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<View>(R.id.buttonDownload).isEnabled.not())
        // Editing the input hides the error and enables the button again, which allows a retry.
        activity.keyInput.setText("123456")
        assertTrue(activity.findViewById<View>(R.id.buttonDownload).isEnabled)
        assertEquals(View.GONE, activity.errorLayout.visibility)
    }
}
