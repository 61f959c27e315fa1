/*
 * Robolectric tests of the dialogs that SendAnywhere.showSendDialog and showReceiveDialog open on
 * a resumed AppCompatActivity. Each test starts the SDK with SdkHost.start and drives the dialog
 * with clicks, typed text and key events. It then waits until the ResultCallback has stored a
 * TransferResult in the result field. The other side of a transfer is played by SdkHost helpers,
 * and toasts and confirmation dialogs are read through Robolectric's shadows.
 */
package com.lanlazo.sdk.transfer.progressdialog

import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SdkHost
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.contentUri
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.UploadRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransferDialogTest {
    private val settings = SdkHost.start()
    /**
     * setup creates, starts and resumes the activity, so dialogs can be shown on it right away.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private var result: SendAnywhere.TransferResult? = null
    private val callback = object : SendAnywhere.ResultCallback {
        override fun onResult(result: SendAnywhere.TransferResult) { this@TransferDialogTest.result = result }
    }

    @After
    fun shutdown() = SendAnywhere.shutdown()

    /**
     * Gives null while the dialog has no view with that id, so tests can poll it to wait for a
     * view such as the key.
     */
    private fun TransferDialog.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Clicks the positive button of the newest dialog, such as the cancel question, then runs what
     * the click posted to the main looper.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sendDialogShowsKeyProgressAndResult() {
        val uris = arrayOf(contentUri("a.txt", "alpha"), contentUri("b.txt", "beta"))
        val dialog = SendAnywhere.showSendDialog(activity, uris, null, callback) as TransferDialog
        assertNotNull(dialog.findViewById<View>(android.R.id.content))
        waitFor { dialog.text(R.id.keyView) != null }
        val key = dialog.text(R.id.keyView)!!
        // The key is shown as two groups of three digits, for example "123 456". The space is
        // removed before it goes to SdkHost.receive.
        assertTrue(key.matches(Regex("\\d{3} \\d{3}")))
        assertTrue(dialog.text(R.id.textKeyTime)!!.contains("10:00"))

        SdkHost.receive(key.replace(" ", ""))
        waitFor { result != null }
        assertEquals(app.getString(R.string.completed), dialog.text(R.id.textResult))
        assertEquals(SendAnywhere.TransferType.SEND, result!!.type)
        assertEquals(SendAnywhere.TransferState.SUCCEEDED, result!!.state)
        // Both URIs sent count in all three totals, so each is 2.
        assertEquals(listOf(2, 2, 2), listOf(result!!.totalFileCount, result!!.fileCount, result!!.transferredFileCount))
        assertEquals("beta", File(settings.downloadDir, "b.txt").readText())
    }

    @Test
    fun sendDialogCancelsAfterAskingAndNeedsUrisAndAKey() {
        assertNull(SendAnywhere.showSendDialog(activity, null, null))
        assertNull(SendAnywhere.showSendDialog(activity, arrayOf(), null))
        val keyless = SendAnywhere.showSendDialog(activity, arrayOf(contentUri("k.txt", "kappa")), null) as SendKeyDialog
        // Reporting a null key closes the key dialog. The test then expects its URIs dropped and
        // no service connection left in the transfer manager.
        keyless.keyCallback.onKeyChanged(UploadRequest(), null)
        assertFalse(keyless.isShowing)
        waitFor { keyless.fileUris == null }
        assertNull(TransferContext.instance!!.transferManager.serviceConnection)

        val dialog = SendAnywhere.showSendDialog(activity, arrayOf(contentUri("a.txt", "alpha")), null, callback) as TransferDialog
        waitFor { dialog.text(R.id.keyView) != null }
        dialog.findViewById<View>(R.id.cancel).performClick()
        // Cancel only asks: the dialog stays open until confirm answers the question with its
        // positive button.
        assertTrue(dialog.isShowing)
        confirm()
        waitFor { result != null }
        assertFalse(dialog.isShowing)
        assertEquals(SendAnywhere.TransferState.CANCELLED, result!!.state)
    }

    @Test
    fun sendDialogErrorShowsItsToast() {
        // A key of one space counts as blank. The send is expected to fail with the wrong-API-key
        // toast and the dialog closed.
        BaseTask.setApiKey(" ")
        val dialog = SendAnywhere.showSendDialog(activity, arrayOf(contentUri("a.txt", "alpha")), null, callback)!!
        waitFor { result != null }
        assertEquals(app.getString(R.string.sdk_error_wrong_api_key), ShadowToast.getTextOfLatestToast())
        assertEquals(SendAnywhere.TransferState.FAILED, result!!.state)
        assertFalse((dialog as TransferDialog).isShowing)
    }


    @Test
    fun receiveDialogReceivesTheTypedKey() {
        val key = SdkHost.shareLink(file("c.txt", "gamma")).key!!
        val dialog = SendAnywhere.showReceiveDialog(activity, null, callback) as ReceiveKeyDialog
        val input = dialog.findViewById<EditText>(R.id.editKey)
        val receive = dialog.findViewById<View>(R.id.receive)
        // Receive stays disabled while the key field is empty.
        assertFalse(receive.isEnabled)
        dialog.findViewById<View>(R.id.buttonKeyboard).performClick()
        // The keyboard button switches the field to a text class. A second click restores the
        // plain number type, so that check compares the whole value, not just the class.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.inputType and InputType.TYPE_MASK_CLASS)
        dialog.findViewById<View>(R.id.buttonKeyboard).performClick()
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.inputType)
        input.setText(key)
        assertTrue(receive.isEnabled)
        receive.performClick()
        waitFor { result != null }
        assertEquals(app.getString(R.string.completed), dialog.text(R.id.textResult))
        assertEquals(SendAnywhere.TransferType.RECEIVE, result!!.type)
        assertEquals(SendAnywhere.TransferState.SUCCEEDED, result!!.state)
        assertEquals("gamma", File(settings.downloadDir, "c.txt").readText())
    }

    @Test
    fun receiveDialogWrongKeyShowsTheToastAndLetsTheUserRetry() {
        val dialog = SendAnywhere.showReceiveDialog(activity, null, callback) as ReceiveKeyDialog
        val input = dialog.findViewById<EditText>(R.id.editKey)
        input.setText("99999x")
        // A key-up of Enter alone starts the receive; the field is disabled at once while the key
        // is checked.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertFalse(input.isEnabled)
        waitFor { result != null }
        assertEquals(app.getString(R.string.sdk_message_invalid_key), ShadowToast.getTextOfLatestToast())
        // After an unknown key the dialog stays open, with the field enabled again and emptied so
        // another key can be typed.
        assertTrue(dialog.isShowing)
        assertTrue(input.isEnabled)
        assertEquals("", input.text.toString())
    }
}
