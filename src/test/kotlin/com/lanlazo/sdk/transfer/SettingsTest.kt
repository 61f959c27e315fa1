/*
 * Robolectric tests that each setting changes what a transfer or screen does, and that init and
 * shutdown set up and release the SDK. Each test instance starts the SDK through SdkHost, changes
 * settings on the object start returns, and shuts the SDK down after the test.
 */
package com.lanlazo.sdk.transfer

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.lanlazo.paprika.transfer.DeviceInfo
import com.lanlazo.sdk.transfer.SdkHost.app
import com.lanlazo.sdk.transfer.SdkHost.file
import com.lanlazo.sdk.transfer.SdkHost.flushDatabase
import com.lanlazo.sdk.transfer.SdkHost.waitFor
import com.lanlazo.sdk.transfer.activity.ActivityActivity
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.PutQueryFriendParamsLambda
import com.lanlazo.sdk.transfer.request.QueryFriendRequest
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
import java.io.File
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings = SdkHost.start()

    @After
    fun shutdown() = SendAnywhere.shutdown()

    /**
     * Returns the receiving end's result, which carries the state and file counts the tests check.
     */
    private fun sendAndReceive(vararg files: File) = SdkHost.sendAndReceive(*files).second.result!!

    @Test
    fun initCreatesTheChannelAndShutdownReleasesTheSdk() {
        val channels = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // init has to create this notification channel before any transfer runs.
        assertNotNull(channels.getNotificationChannel("9_SEND_ANYWHERE_NOTIFICATION_CHANNEL"))
        assertEquals(SendAnywhere.TransferState.SUCCEEDED, sendAndReceive(file("a.txt", "alpha")).state)

        // The executors are captured before shutdown so they can still be checked afterwards.
        val executors = ExecutorManager.instance!!.executors.toList()
        settings.profileName = "Phone"
        SendAnywhere.shutdown()
        // Idling the main looper lets work that shutdown posted there finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TransferContext.instance)
        assertTrue(executors.all { it!!.isShutdown })
        // After shutdown, SDK calls must do nothing: the listener is never called and
        // deleteAllHistory does not throw.
        var called = false
        SendAnywhere.getReceivedNotifications(object : SendAnywhere.ReceivedNotificationListener {
            override fun onGetReceivedNotifications(notifications: List<SendAnywhere.ReceivedNotification>) { called = true }
        })
        SendAnywhere.deleteAllHistory()
        assertFalse(called)
    }

    @Test
    fun duplicatesAreRenamedOrOverwritten() {
        File(settings.downloadDir!!.apply { mkdirs() }, "a.txt").writeText("old")
        sendAndReceive(file("a.txt", "alpha"))
        // The default keeps both copies: the existing a.txt holds "old" and the received file
        // lands as a(1).txt.
        assertEquals("alpha", File(settings.downloadDir, "a(1).txt").readText())
        settings.duplicateFileOption = SendAnywhere.DuplicateFileOption.OVERWRITE
        sendAndReceive(file("a.txt", "beta"))
        assertEquals("beta", File(settings.downloadDir, "a.txt").readText())
        // OVERWRITE replaces a.txt in place, so no a(2).txt is made.
        assertFalse(File(settings.downloadDir, "a(2).txt").exists())
    }

    @Test
    fun filePatternLeavesOtherFilesOut() {
        // Only names matching the pattern are received; here that means .jpg files.
        settings.filePattern = Pattern.compile(".*\\.jpg")
        val result = sendAndReceive(file("a.txt", "alpha"), file("b.jpg", "jpeg"))
        // totalFileCount counts both files offered and fileCount only the one received: 2 and 1.
        assertEquals(listOf(2, 1), listOf(result.totalFileCount, result.fileCount))
        assertTrue(File(settings.downloadDir, "b.jpg").exists())
        assertFalse(File(settings.downloadDir, "a.txt").exists())
    }

    @Test
    fun trustedDevicesOffResetsTrustedDevices() {
        val devices = TransferContext.instance!!.sessionManager.recentDevices
        devices.insertDevice(RecentDeviceTable.Device("peer").apply { isTrusted = true })
        settings.trustedDevicesOption = SendAnywhere.TrustedDevicesOption.ON
        // Each option change is applied by a database task, so it is flushed before the device is
        // read; ON keeps the existing trust.
        flushDatabase()
        assertTrue(devices.findByDeviceId("peer")!!.isTrusted)
        settings.trustedDevicesOption = SendAnywhere.TrustedDevicesOption.OFF
        flushDatabase()
        // Switching to OFF clears the trust already stored.
        assertFalse(devices.findByDeviceId("peer")!!.isTrusted)
    }

    @Test
    fun themeAppliesToTheScreens() {
        settings.theme = SendAnywhere.Theme.DARK
        SendAnywhere.showActivity(app)
        // The next started intent is the one showActivity sent, built here into the real screen.
        val screen = Robolectric.buildActivity(ActivityActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(R.style.SdkTheme_NoActionBar_Dark, shadowOf(screen).callGetThemeResId())
    }

    @Test
    fun profileNameAndDeviceTokenReachTheServer() {
        settings.profileName = "Phone"
        settings.deviceToken = "push-token"
        fun ownDevice(): DeviceInfo? {
            // The device id that the SDK saved in shared preferences; until it is there, there is
            // nothing to query.
            val id = app.getSharedPreferences("paprika_transfer", 0).getString("device_id", null) ?: return null
            val query = QueryFriendRequest().apply { configure(PutQueryFriendParamsLambda(arrayOf(id), null, false)) }
            return query.start<QueryFriendRequest>(app, null).getTaskValue<Array<DeviceInfo>>(256)?.singleOrNull()
        }
        // The profile name reaches the server in the background, so the query is repeated until it
        // shows.
        waitFor { ownDevice()?.profileName == "Phone" }
        assertTrue(ownDevice()!!.hasPushId())
    }
}
