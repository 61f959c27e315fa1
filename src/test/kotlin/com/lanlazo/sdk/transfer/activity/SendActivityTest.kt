/*
 * Tests SendActivity, the screen that prepares files, shows a key and waits for a peer. Each test
 * launches it from the intent that a SendAnywhere call hands to the app, by default
 * startSendActivity with two files. It then polls the key view, dialogs, snackbars or the
 * finishing flag. SdkHost helpers play the receiving side, and TransferServer's pushedKeys records
 * the keys pushed to each device id. The tests cover the key and its timer, the device list, share
 * links, the info menu, back confirmation, error snackbars, and closing or failing before the
 * files are listed.
 */
package com.lanlazo.sdk.transfer.activity

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.TransferServer
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.SdkHost
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.contentUri
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.flushDatabase
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.devicelist.DevicesFragment
import com.lanlazo.sdk.transfer.push2.TransferContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class SendActivityTest {
    private val settings = SdkHost.start()
    private val files = arrayOf(file("a.txt", "alpha"), file("b.txt", "beta"))

    @After
    fun shutdown() = SendAnywhere.shutdown()

    private fun launch(start: () -> Unit = { SendAnywhere.startSendActivity(app, files) }): SendActivity {
        start()
        return Robolectric.buildActivity(SendActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Returns null while the key view is empty, so waitFor can detect the moment a key arrives.
     */
    private fun SendActivity.shownKey(): String? =
        findViewById<TextView>(R.id.keyView)?.text?.toString()?.takeIf { it.isNotEmpty() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun keyIsShownAndThePeerReceivingOpensActivity() {
        val activity = launch()
        waitFor { activity.shownKey() != null }
        val key = activity.shownKey()!!
        // The key is shown as two groups of three digits, and the spaces are stripped before it is
        // handed to a receiver.
        assertTrue(key.matches(Regex("\\d{3} \\d{3}")))
        // The timer next to the key shows 10:00.
        assertTrue(activity.findViewById<TextView>(R.id.textKeyTime).text.contains("10:00"))

        SdkHost.receive(key.replace(" ", ""))
        // A peer receiving the key makes the screen finish and open ActivityActivity, and the
        // download still completes after that.
        waitFor { activity.isFinishing }
        assertEquals(ActivityActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        waitFor { File(settings.downloadDir, "b.txt").exists() }
    }

    @Test
    fun devicesAreListedUnderHeadersAndTheChosenOneGetsTheKey() {
        val table = TransferContext.instance!!.sessionManager.recentDevices
        // One trusted and one recent device with push ids are stored; publishNearBy then makes
        // this device itself appear as nearby once the SDK has saved its id.
        table.insertDevice(RecentDeviceTable.Device("trusted").apply { deviceName = "Tab"; hasPushId = true; isTrusted = true })
        table.insertDevice(RecentDeviceTable.Device("recent").apply { deviceName = "Phone"; hasPushId = true })
        SendAnywhere.publishNearBy()
        fun ownId() = app.getSharedPreferences("paprika_transfer", 0).getString("device_id", null)
        waitFor { ownId() != null }
        val ownId = ownId()

        val activity = launch()
        waitFor { activity.shownKey() != null }
        val list = activity.supportFragmentManager.fragments.filterIsInstance<DevicesFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.container)
        // Six rows are expected: three headers, Tab, Phone, and this device under the nearby
        // header at position 5.
        waitFor { (list.adapter?.itemCount ?: 0) == 6 }
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        fun text(position: Int, id: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
        assertEquals(listOf(app.getString(R.string.title_trusted_devices), "Tab", app.getString(R.string.title_recent_devices), "Phone",
            app.getString(R.string.title_nearby_devices)), listOf(text(0, R.id.textHeader), text(1, R.id.textDevice), text(2, R.id.textHeader),
            text(3, R.id.textDevice), text(4, R.id.textHeader)))

        // Tapping the nearby device pushes the key shown on screen to it, recorded under this
        // device's id.
        list.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.container).performClick()
        waitFor { TransferServer.get(app).pushedKeys[ownId]?.size == 1 }
        assertEquals(activity.shownKey()!!.replace(" ", ""), TransferServer.get(app).pushedKeys[ownId]!![0].key)
    }

    @Test
    fun shareLinkUploadsTheFilesAndIsRecorded() {
        // With a content URI as input, tapping share link uploads the file, closes into
        // ActivityActivity, and the history ends up with a single row whose link is https.
        val activity = launch { SendAnywhere.startSendActivity(app, arrayOf(contentUri("c.txt", "gamma"))) }
        waitFor { activity.shownKey() != null }
        activity.findViewById<View>(R.id.shareLink).performClick()
        waitFor { activity.isFinishing }
        assertEquals(ActivityActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        waitFor {
            // The flush runs inside the poll because the history row may be written after the
            // screen has already finished.
            flushDatabase()
            TransferContext.instance!!.sessionManager.dbStore.getTransferHistory().queryInto(ArrayList<String>(), null, null, null,
                null, null, null, null) { it.getString(it.getColumnIndexOrThrow("link")) }.singleOrNull()?.startsWith("https://") == true
        }
    }

    @Test
    fun infoMenuShowsTheGivenInformationAndBackAsksFirst() {
        // The builder sets the information title and text, and the info menu shows that text as
        // the dialog message.
        val activity = launch {
            app.startActivity(SendAnywhere.SendIntentBuilder(app, files).setInformationTitle(R.string.send)
                .setInformationText(R.string.how_it_works).build())
        }
        shadowOf(activity).clickMenuItem(R.id.action_info)
        assertEquals(app.getString(R.string.how_it_works), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().dismiss()

        // Back does not close the screen right away; it asks first, and only the positive button,
        // once the looper is idled, closes it.
        activity.onBackPressed()
        assertTrue(!activity.isFinishing)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorShowsItsSnackbar() {
        // With an empty API key the test expects the wrong-API-key message in a snackbar.
        BaseTask.setApiKey("")
        val activity = launch()
        waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(app.getString(R.string.sdk_error_wrong_api_key),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun screenClosedWhileTheFilesAreListedStartsNothing() {
        SendAnywhere.startSendActivity(app, files)
        // The activity is created and destroyed while its file listing still runs on the
        // ContentProvider executor.
        Robolectric.buildActivity(SendActivity::class.java, shadowOf(app).nextStartedActivity).create().destroy()
        val listing = ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.ContentProvider.ordinal] as ThreadPoolExecutor
        // One completed task on the executor, followed by idling the looper, delivers the
        // listing's result after destroy, and nothing may bind the transfer service or open a
        // dialog.
        waitFor { listing.completedTaskCount == 1L }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TransferContext.instance!!.transferManager.serviceConnection)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noReadableFileClosesWithTheFailureDialog() {
        // A content URI with no provider can't be read, so the failure dialog appears and the
        // screen finishes once it is dismissed.
        val activity = launch { SendAnywhere.startSendActivity(app, arrayOf(Uri.parse("content://nobody/missing"))) }
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(app.getString(R.string.sdk_send_action_failed),
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
