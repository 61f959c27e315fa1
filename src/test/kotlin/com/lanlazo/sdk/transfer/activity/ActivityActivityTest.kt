/*
 * Exercises ActivityActivity, the screen that lists transfers as typed cards, under Robolectric.
 * Each test seeds state through SdkHost (a shared link, a running send or a stored received key)
 * and flushes the database where writes must be visible. It then launches the screen from the
 * intent that SendAnywhere.showActivity hands to the app and waits until the progress view is gone
 * before reading items. Cards are reached by laying out the RecyclerView by hand. Confirmation
 * dialogs are accepted with confirm, which idles the main looper so the dialog's action runs
 * before the assertions.
 */
package com.lanlazo.sdk.transfer.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SdkHost
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.flushDatabase
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.push2.TransferContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityActivityTest {
    private val settings = SdkHost.start()

    @After
    fun shutdown() = SendAnywhere.shutdown()

    private fun launch(): ActivityActivity {
        SendAnywhere.showActivity(app)
        // showActivity only queues an intent on the application; nextStartedActivity pops that
        // intent so the activity is built with the same extras a real launch would carry.
        val activity = Robolectric.buildActivity(ActivityActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The progress view turning GONE marks the end of loading, so items is complete once this
        // returns.
        waitFor { activity.progressView!!.visibility == View.GONE }
        return activity
    }

    private fun ActivityActivity.card(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric does no layout by itself; measuring and laying out a 1000 by 4000 area
        // creates view holders for the visible positions, so findViewHolderForAdapterPosition can
        // return one.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the main-thread work that the positive button queued, such as the delete or
        // cancel it starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * expireAt is ten minutes past now in epoch seconds, so the key stays valid while the test
     * runs; the caller chooses sentAt and the device.
     */
    private fun receivedKey(key: String, deviceId: String, sentAt: Int) = ReceivedKeysTable.ReceivedKey(key = key, fileCount = 1,
        fileSize = 5, sentAt = sentAt, expireAt = (System.currentTimeMillis() / 1000 + 600).toInt(), deviceId = deviceId, deviceName = "Pixel")

    @Test
    fun emptyViewShowsWithoutItems() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.emptyView!!.visibility)
        assertTrue(activity.items.isEmpty())
    }

    @Test
    fun sharedLinkCardSharesCopiesAndDeletes() {
        val sharer = SdkHost.shareLink(file("a.txt", "alpha"))
        // Flushing makes the share record land in the history that the screen loads on launch.
        flushDatabase()
        val link = "https://filelink.example/web/link/${sharer.key}"
        val activity = launch()
        assertEquals(listOf(ActivityActivity.ItemType.SHARED_LINK), activity.items.map { it.type })
        val card = activity.card(0)
        assertEquals(link, card.findViewById<TextView>(R.id.textLink).text.toString())

        card.findViewById<View>(R.id.share).performClick()
        // The share button opens a chooser whose wrapped intent carries the link as EXTRA_TEXT,
        // and tapping the link text copies that same link to the clipboard.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(link, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        card.findViewById<View>(R.id.textLink).performClick()
        assertEquals(link, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        card.findViewById<View>(R.id.delete).performClick()
        confirm()
        assertTrue(activity.items.isEmpty())
        // After the delete, the transfer_history table must be empty too, not just the on-screen
        // list.
        flushDatabase()
        assertTrue(TransferContext.instance!!.sessionManager.dbStore.getTransferHistory()
            .queryInto(ArrayList<Any>(), null, null, null, null, null, null, null) { it }.isEmpty())
    }

    @Test
    fun runningTransferIsListedAndCancelledAfterAsking() {
        val sender = SdkHost.send(file("a.txt", "alpha"))
        val activity = launch()
        assertEquals(listOf(ActivityActivity.ItemType.SEND), activity.items.map { it.type })
        // Cancelling a running send first asks for confirmation, and only after confirm does the
        // sender end as CANCELLED.
        activity.card(0).findViewById<View>(R.id.cancel).performClick()
        confirm()
        waitFor { sender.result != null }
        assertEquals(SendAnywhere.TransferState.CANCELLED, sender.result!!.state)
    }

    @Test
    fun receivedKeyIsReceivedAndItsSenderTrustedAfterAsking() {
        settings.profileName = "Phone"
        // ASK makes receiving from a device show a trust question, and the profile name "Phone" is
        // what the receive card must show at the end.
        settings.trustedDevicesOption = SendAnywhere.TrustedDevicesOption.ASK
        val sharer = SdkHost.shareLink(file("a.txt", "alpha"))
        // The received key is stored under this device's own id, read from the SDK's shared
        // preferences, and points at the link just shared, so receiving it downloads a.txt.
        val deviceId = app.getSharedPreferences("paprika_transfer", 0).getString("device_id", null)!!
        // sentAt is set one second ahead of now, and the screen is expected to list this received
        // key above the shared link.
        TransferContext.instance!!.sessionManager.receivedKeys.insert(receivedKey(sharer.key!!, deviceId, (System.currentTimeMillis() / 1000 + 1).toInt()))
        val activity = launch()
        assertEquals(listOf(ActivityActivity.ItemType.RECEIVED_KEY, ActivityActivity.ItemType.SHARED_LINK), activity.items.map { it.type })

        activity.card(0).findViewById<View>(R.id.receive).performClick()
        // Tapping receive leads to the trust dialog, and confirming it starts the download and
        // marks the sending device trusted.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        confirm()
        flushDatabase()
        waitFor { File(settings.downloadDir, "a.txt").exists() }
        assertTrue(TransferContext.instance!!.sessionManager.recentDevices.findByDeviceId(deviceId)!!.isTrusted)
        // Receiving marks the stored key read, so no unread keys remain and its card becomes a
        // RECEIVE card.
        assertTrue(TransferContext.instance!!.sessionManager.receivedKeys.queryUnread().isEmpty())
        assertEquals(listOf(ActivityActivity.ItemType.RECEIVE, ActivityActivity.ItemType.SHARED_LINK), activity.items.map { it.type })
        // The profile name on the new card fills in after the list updates, hence the polling.
        waitFor { activity.card(0).findViewById<TextView>(R.id.textProfile).text.toString() == "Phone" }
    }
}
