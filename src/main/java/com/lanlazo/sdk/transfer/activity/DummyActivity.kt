package com.lanlazo.sdk.transfer.activity

import android.app.Activity
import android.os.Bundle

/**
 * Opened by a tap on the transfer notification when no SDK screen shows the transfer: it only
 * brings the app's task to the front.
 */
class DummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
