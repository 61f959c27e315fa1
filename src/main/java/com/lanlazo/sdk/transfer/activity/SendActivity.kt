/*
 * Sends the files or content URIs given in the launching intent. onCreate picks the "file" or
 * "uri" extra, wraps it in a FileListLoader and runs it on the ContentProvider pool. The loader
 * turns each item into a FileEntry and keeps only valid ones, away from the main thread. Back on
 * the main thread it checks the total size and calls sendDirect with a FileSenderObserver. That
 * observer stores the task in sender, adds keyListener to show the key on pager tab 0, and adds
 * connectListener to move on to ActivityActivity once the transfer starts. The cancelled flag and
 * sender are shared by the loader, the observers and stopSending, which onDestroy runs to cancel
 * anything still pending.
 */
package com.lanlazo.sdk.transfer.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lanlazo.paprika.transfer.UploadTask
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.devicelist.DevicesFragment
import com.lanlazo.sdk.transfer.devicelist.TransferKeyFragment
import com.lanlazo.sdk.transfer.dialog.HowItWorksActivity
import com.lanlazo.sdk.transfer.dialog.SendSnackbarCallback
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SendActivity : HowItWorksActivity() {
    /**
     * Set in an observer's onBegin and cleared by onEnd, connectListener and stopSending. A
     * non-null value is the transfer that stopSending will cancel.
     */
    var sender: TransferProgress? = null

    lateinit var pager: ViewPager
    @JvmField
    var files: List<UploadTask.FileInfo>? = null
    lateinit var pagerAdapter: SendPagerAdapter

    /**
     * Set true by stopSending. A loader result posted after that point starts nothing.
     */
    val cancelled: AtomicBoolean = AtomicBoolean(false)

    override fun setUp() {
        setTheme(TransferContext.instance!!.themeResId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ts_activity_send)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(resolveThemeAttribute(R.attr.sdkImageButtonBack))
        pagerAdapter = SendPagerAdapter(supportFragmentManager)
        pager = findViewById(R.id.container)
        pager.setAdapter(pagerAdapter)
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(pager)
        val intent = intent
        if (intent != null && SdkTransferManager.actionStartActivity == intent.action) {
            finish()
        } else if (intent != null) {
            var prepare: FileListLoader? = null
            if (intent.hasExtra("file")) {
                // "file" takes precedence, so when it is present any "uri" extra is ignored. A
                // missing or empty array leaves prepare null, and the screen closes.
                val files = intent.getSerializableExtra("file") as Array<File?>?
                if (files != null && files.size > 0) {
                    prepare = FileListLoader(files)
                }
            } else {
                val r = if (intent.hasExtra("uri")) intent.getParcelableArrayExtra("uri") else null
                if (r != null && r.size > 0) {
                    prepare = FileListLoader(r)
                }
            }
            if (prepare == null) {
                finish()
                return
            }
            // Reset before the loader is queued, because its posted result checks this flag.
            cancelled.set(false)
            // Requires ExecutorManager.instance to be set. The loader shares the five-thread
            // ContentProvider pool with other work.
            ExecutorManager.instance!!
                .executors[ExecutorManager.ExecutorType.ContentProvider.ordinal]!!
                .execute(prepare)

            if (intent.hasExtra("FEATURE_NAME")) {
                // FEATURE_NAME holds a string resource ID, and 0 means none. getString throws
                // Resources.NotFoundException for an ID that does not exist.
                val featureName = intent.getIntExtra("FEATURE_NAME", 0)
                if (featureName != 0) {
                    val feature = getString(featureName)
                    if (!feature.isNullOrEmpty()) {
                        val featureUri: Uri? = intent.getParcelableExtra("FEATURE_URI")
                        //Only access TransferKeyFragment
                        val sendKeyFragment = pagerAdapter.getItem(0) as TransferKeyFragment
                        sendKeyFragment.featureName = feature
                        sendKeyFragment.linkUri = featureUri
                        sendKeyFragment.updateFeatureName()
                    }
                }
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After connectListener's handoff, sender is null, so the transfer shown by
        // ActivityActivity keeps running.
        stopSending()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Both Up and Back ask for confirmation first. Confirming calls finish(), and
            // onDestroy then cancels through stopSending.
            confirmCancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        confirmCancel()
    }

    /**
     * Cancels any active sender, then drops the reference so it is not cancelled twice.
     */
    fun stopSending() {
        // Set first, so a loader still listing files finds the flag and posts no transfer.
        cancelled.set(true)
        if (sender != null) {
            TransferContext.instance!!.transferManager.cancelTransfer(sender!!)
            sender = null
        }
    }

    val connectListener: TransferProgress.ProgressObserver =
        object : TransferProgress.ProgressObserver() {
            override fun onStarted(transfer: TransferProgress) {
                // Detaches both listeners from the started transfer, then clears sender so this
                // screen's onDestroy does not cancel it.
                transfer.taskEventListeners.remove(keyListener)
                transfer.removeObserver(this)

                val intent = Intent(applicationContext, ActivityActivity::class.java)
                sender = null
                startActivity(intent)
                finish()
            }
        }

    val keyListener: TransferProgress.KeyObserver = object : TransferProgress.KeyObserver() {
        override fun onKeyChanged(transfer: TransferProgress, s: String?) {
            //Only access TransferKeyFragment
            val sendKeyFragment = pagerAdapter.getItem(0) as TransferKeyFragment
            // A null key is stored as is, and showKey is still called.
            sendKeyFragment.key = s
            sendKeyFragment.showKey()
        }
    }

    /**
     * Shows errors without a feedback callback and adds no keyListener, so no key is shown on tab
     * 0.
     */
    inner class SenderObserver : TaskController.TaskObserver() {
        override fun onEnd(sender: TaskController) {
            this@SendActivity.sender = null
            handleTransferError(this@SendActivity, sender, false)
        }

        override fun onBegin(sender: TaskController) {
            this@SendActivity.sender = sender as TransferProgress
            this@SendActivity.sender!!.addObserver(connectListener)
        }
    }

    /**
     * Passed to sendDirect by the loader. Its errors get a SendSnackbarCallback, and it adds
     * keyListener so the key appears on tab 0.
     */
    inner class FileSenderObserver : TaskController.TaskObserver() {
        override fun onEnd(sender: TaskController) {
            this@SendActivity.sender = null
            handleTransferError(this@SendActivity, sender, true)
        }

        override fun onBegin(sender: TaskController) {
            (sender as TransferProgress).addTaskEventListener(keyListener)
            this@SendActivity.sender = sender
            this@SendActivity.sender!!.addObserver(connectListener)
        }
    }

    fun confirmCancel() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.message_cancel_sending)
        builder.setPositiveButton(
            R.string.button_ok,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    // Only finishes. The cancel itself happens in onDestroy through stopSending.
                    finish()
                }
            })
        builder.setNegativeButton(
            R.string.button_cancel,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                }
            })
        builder.show()
    }

    inner class SendPagerAdapter(manager: FragmentManager?) :
        FragmentPagerAdapter(manager!!) {
        /**
         * Two fixed slots, which getCount reports as two pages.
         */
        val fragments = arrayOfNulls<Fragment>(2)

        override fun getItem(position: Int): Fragment {
            // Each fragment is created on first request and cached in its slot.
            if (fragments[position] == null) {
                when (position) {
                    0 -> {
                        val sendKeyFragment = TransferKeyFragment()
                        sendKeyFragment.listener = SendActivityKeyListener(this@SendActivity)
                        fragments[position] = sendKeyFragment
                    }

                    1 -> {
                        val sendToDeviceFragment = DevicesFragment()
                        sendToDeviceFragment.listener =
                            object : DevicesFragment.DeviceListListener {
                                // Pushes the key on screen to the chosen device.
                                override fun onDeviceSelected(id: String) {
                                    // Selecting a device before a key is shown, or while no
                                    // transfer is set in sender, does nothing.
                                    val key = (getItem(0) as TransferKeyFragment).key ?: return
                                    // A new PushKeyListener is made for each selection and called
                                    // once with the current transfer and key.
                                    TransferContext.instance!!.transferManager.PushKeyListener(id).onKeyChanged(sender ?: return, key)
                                }
                            }
                        fragments[position] = sendToDeviceFragment
                    }
                }
            }
            // A position outside 0..1 throws ArrayIndexOutOfBoundsException on the array access.
            return fragments[position]!!
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val res = resources
            when (position) {
                0 -> return res.getString(R.string.title_transfer_key)
                1 -> return res.getString(R.string.title_send_to_device)
            }
            return super.getPageTitle(position)
        }
    }

    /**
     * The private constructor always receives exactly one non-null source, chosen by the public
     * constructor that was used.
     */
    inner class FileListLoader private constructor(
        private val files: Array<File?>?,
        private val uris: Array<Parcelable?>?
    ) :
        Runnable {
        constructor(files: Array<File?>?) : this(files, null)
        constructor(uris: Array<Parcelable?>?) : this(null, uris)

        override fun run() {
            var result: ArrayList<SdkTransferManager.FileEntry>? = null
            if (files != null) {
                result = ArrayList(files.size)
                val fileArray = files
                val count = files.size
                for (index in 0 until count) {
                    val file = fileArray[index]
                    // A null element throws NullPointerException. Invalid entries are dropped
                    // without any message.
                    val e = SdkTransferManager.FileEntry(file!!)
                    if (e.isValid) {
                        result.add(e)
                    }
                }
            } else if (uris != null) {
                result = ArrayList(uris.size)
                for (item in uris) {
                    // Each Parcelable must be a Uri, or the cast throws ClassCastException.
                    val uri = item as Uri?
                    val e = SdkTransferManager.FileEntry(this@SendActivity, uri!!)
                    if (e.isValid) {
                        result.add(e)
                    }
                }
            }
            val finalResult = result
            // The result is handled on the main looper, where the activity's views and dialogs can
            // be used.
            Handler(Looper.getMainLooper()).post {
                // A screen closed or closing while the files were listed starts nothing and shows
                // nothing.
                if (cancelled.get() || isFinishing) return@post
                var resId: Int
                // A list that ended up empty, for example because every entry was invalid, gets
                // the sdk_send_action_failed dialog.
                if (finalResult != null && !finalResult.isEmpty()) {
                    this@SendActivity.files = finalResult
                    var length: Long = 0
                    for (info in finalResult) {
                        length += info.length
                    }
                    // The limit is inclusive. A total of exactly 21474836480 bytes is sent, while
                    // one byte more shows the sdk_file_max dialog.
                    if (length <= 21474836480L) {
                        TransferContext.instance!!.transferManager
                            .sendDirect(
                                this@SendActivity.files,
                                FileSenderObserver(),
                                SdkTransferManager.UiMode.UI_MODE_ACTIVITY
                            )
                        return@post
                    }
                    resId = R.string.sdk_file_max
                } else {
                    resId = R.string.sdk_send_action_failed
                }
                // Closing the dialog finishes the screen.
                showDialog(getString(resId)) { dialog: DialogInterface? -> finish() }
            }
        }
    }

    companion object {
        /**
         * Does nothing unless the task has an error. With needFeedback the snackbar gets a
         * SendSnackbarCallback, otherwise the callback is null.
         */
        fun handleTransferError(
            activity: SendActivity,
            task: TaskController,
            needFeedback: Boolean
        ) {
            if (task.hasError) {
                var callback: SendSnackbarCallback? = null
                if (needFeedback) {
                    callback = SendSnackbarCallback(activity)
                }
                // Codes 513 and 524 have their own messages. Any other code, for example 530, is
                // formatted into sdk_transfer_error_with_code.
                when (task.lastError) {
                    513 ->
                        activity.showSnackbar(
                            activity.getString(R.string.sdk_error_wrong_api_key),
                            callback
                        )

                    524 -> activity.showSnackbar(
                        activity.getString(R.string.sdk_transfer_error_bypeer),
                        callback
                    )

                    else -> activity.showSnackbar(
                        String.format(
                            activity.getString(R.string.sdk_transfer_error_with_code),
                            task.lastError
                        ), callback
                    )
                }
            }
        }

        var instanceCount = 0
    }
}
