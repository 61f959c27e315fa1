/*
 * Tests ScanQRCodeActivity by handing it a fake camera frame, a PNG holding a QR code, as the
 * intent's data. With camera permission granted, the activity decodes the frame during setup,
 * finishes, and returns the text under RESULT_TEXT with RESULT_OK. Without the permission it stays
 * open and shows its tooltip balloon. The Before hook declares a camera on the shadow package
 * manager, so the two tests differ only in the permission.
 */
package com.lanlazo.sdk.transfer.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanlazo.sdk.transfer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanQRCodeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun camera() = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

    /** The camera's frame: an image holding a QR code of the text. */
    private fun frame(text: String): Uri {
        // The 200 by 200 matrix is read at [x, y], and each set module is painted black on white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File(app.filesDir, "frame.png")
        // The frame is saved as a PNG in filesDir and overwrites the same file on every call; PNG
        // is lossless, so the code stays decodable.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun scannedTextIsReturned() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, ScanQRCodeActivity::class.java).setData(frame("https://filelink.example/web/link/123456"))
        val activity = Robolectric.buildActivity(ScanQRCodeActivity::class.java, intent).setup().get()
        // The scan completes during setup, so the activity is already finishing as soon as it is
        // built.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://filelink.example/web/link/123456", shadowOf(activity).resultIntent.getStringExtra(ScanQRCodeActivity.RESULT_TEXT))
    }

    @Test
    fun withoutCameraPermissionTheTooltipShows() {
        // No permission is granted here, so the frame goes unread and the screen stays open.
        val intent = Intent(app, ScanQRCodeActivity::class.java).setData(frame("123456"))
        val activity = Robolectric.buildActivity(ScanQRCodeActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.balloon1).visibility)
    }
}
