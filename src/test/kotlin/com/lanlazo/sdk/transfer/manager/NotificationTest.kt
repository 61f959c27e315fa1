/*
 * Robolectric tests of the transfer SDK's notifications. Each test takes settings from
 * SdkHost.start and starts a transfer through SdkHost helpers or a SendAnywhere screen. It then
 * reads the service's foreground notification or the transfer notification through Robolectric's
 * shadows. Taps and dismisses are replayed by building an intent service with a PendingIntent's
 * saved intent. The test then checks which activity started or whether the notification is gone.
 */
package com.lanlazo.sdk.transfer.manager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SdkHost
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.SdkHost.send
import com.lanlazo.sdk.transfer.activity.ActivityActivity
import com.lanlazo.sdk.transfer.activity.DummyActivity
import com.lanlazo.sdk.transfer.activity.ReceiveActivity
import com.lanlazo.sdk.transfer.activity.SendActivity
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
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * JUnit makes a new instance for each test, so this initializer runs SdkHost.start before
     * every test, and shutdown undoes it after.
     */
    private val settings = SdkHost.start()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun shutdown() = SendAnywhere.shutdown()


    /**
     * Looked up by its fixed id, so this gives null once that notification has been cancelled.
     */
    private fun transferNotification(): Notification? = shadowOf(notifications).getNotification(R.id.sdk_transfer_notification)

    /** Hands a notification's intent to the service it names, as the host does on a tap or a dismiss. */
    private fun deliver(intent: Intent) {
        Robolectric.buildIntentService(SdkNotificationManager.TransferIntentService::class.java, intent).create().startCommand(0, 1)
        // Handling may finish after startCommand returns, so this waits until an activity was
        // started or, for an action ending in DISMISS, the notification is gone. The && binds
        // first, so DISMISS only guards the second check. peek leaves the started activity for the
        // caller to read.
        waitFor { shadowOf(app).peekNextStartedActivity() != null || intent.action!!.endsWith("DISMISS") && transferNotification() == null }
    }

    @Test
    fun transfersRunInTheServiceWithItsNotification() {
        // Set before the send, so the foreground notification for it is expected to carry this
        // icon.
        settings.notificationSmallIcon = R.drawable.ic_sdk_back
        val sender = send(file("a.txt", "alpha"))
        val foreground = shadowOf(SdkHost.service).lastForegroundNotification
        assertEquals(R.drawable.ic_sdk_back, foreground.smallIcon.resId)
        assertEquals(app.getString(R.string.notification_title_service), shadowOf(foreground).contentTitle)
        sender.cancel()
        waitFor { sender.result != null }
        assertTrue(shadowOf(SdkHost.service).isForegroundStopped)
    }

    @Test
    fun transferNotificationShowsStateAndSizeAndOpensTheScreen() {
        val sender = send(file("a.txt", "alpha"))
        val receiver = SdkHost.receive(sender.key!!)
        waitFor { sender.result != null && receiver.result != null }
        val text = shadowOf(transferNotification()!!).contentText.toString()
        // The text is passed as the failure message. It must start with the received string and
        // end with "/1 files" for the one file sent.
        assertTrue(text, text.startsWith(app.getString(R.string.received)) && text.endsWith("/1 files"))

        deliver(shadowOf(transferNotification()!!.contentIntent).savedIntent)
        assertEquals(DummyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        deliver(shadowOf(transferNotification()!!.deleteIntent).savedIntent)
        assertNull(transferNotification())
    }

    @Test
    fun tapOnAnActivityModeTransferOpensTheActivityScreen() {
        val sender = send(file("a.txt", "alpha"))
        SendAnywhere.startReceiveActivity(app, sender.key)
        val screen = Robolectric.buildActivity(ReceiveActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { sender.result != null && screen.isFinishing }
        // Clears any activities the receive screen started, so deliver cannot return at once on a
        // stale entry and the next read is the tap's own.
        shadowOf(app).clearNextStartedActivities()
        deliver(shadowOf(transferNotification()!!.contentIntent).savedIntent)
        assertEquals(ActivityActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun tapOnTheServiceNotificationOpensTheScreenOfTheRunningTransfer() {
        SendAnywhere.startSendActivity(app, arrayOf(file("a.txt", "alpha")))
        val screen = Robolectric.buildActivity(SendActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The foreground notification is read only once the transfer manager holds a pending
        // transfer.
        waitFor { TransferContext.instance!!.transferManager.pendingTransfers.isNotEmpty() }
        val tap = shadowOf(shadowOf(SdkHost.service).lastForegroundNotification.contentIntent).savedIntent
        // Idles the main looper instead of waiting for an activity, since the second tap, after
        // sending stopped, is expected to start none.
        fun deliverTap() {
            Robolectric.buildIntentService(SdkTransferManager.NotificationIntentService::class.java, tap).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        deliverTap()
        assertEquals(SendActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        screen.stopSending()
        deliverTap()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun stalledTransferIsCancelledAfterTheTimeout() {
        // A 1000 ms timeout, a property set to 3000 and a 200000-character file; the receiver is
        // expected to end CANCELLED.
        settings.transferTimeout = 1000
        System.setProperty("paprika.server.chunkDelayMs", "3000")
        try {
            val sender = send(file("big.txt", "x".repeat(200000)))
            val receiver = SdkHost.receive(sender.key!!)
            waitFor { receiver.started }
            waitFor {
                // The main looper's clock moves only when the test moves it, so each check
                // advances it 500 ms to let delayed main-thread tasks fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                sender.result != null && receiver.result != null
            }
            assertEquals(SendAnywhere.TransferState.CANCELLED, receiver.result!!.state)
        } finally {
            // Cleared in finally so a failed assertion does not leave the property set for later
            // tests in the same JVM.
            System.clearProperty("paprika.server.chunkDelayMs")
        }
    }

    @Test
    fun receivedMediaIsScanned() {
        val sender = send(file("photo.jpg", "jpeg"), file("notes.txt", "text"))
        val receiver = SdkHost.receive(sender.key!!)
        waitFor { receiver.result != null }
        val photo = File(settings.downloadDir, "photo.jpg").absolutePath
        waitFor { ShadowMediaScannerConnection.getSavedPaths().contains(photo) }
        // Comparing the whole set fails if notes.txt was scanned too; only the .jpg may appear.
        assertEquals(setOf(photo), ShadowMediaScannerConnection.getSavedPaths().toSet())
    }
}
