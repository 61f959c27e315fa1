/*
 * Lets the user receive a transfer by its key, typed into the text field or passed as a "key"
 * extra in the launching intent. startTransfer hands the key and transferObserver to the transfer
 * manager. onBegin stores the task and adds connectListener, which hands the screen over to
 * ActivityActivity once the transfer starts. onEnd either shows a mapped error and lets the user
 * retry, or also moves on to ActivityActivity. The downloading flag and currentTransfer are the
 * state these callbacks share: the first blocks repeated starts, and the second is what onDestroy
 * cancels.
 */
package com.lanlazo.sdk.transfer.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.dialog.HowItWorksActivity
import com.lanlazo.sdk.transfer.log.Logger
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import com.lanlazo.sdk.transfer.push2.TransferContext
import java.util.concurrent.Future

class ReceiveActivity : HowItWorksActivity() {
    /**
     * Also checked by the download button's click handler, so while it is true, clicks do nothing.
     */
    var downloading = false
    /**
     * Holds the running task from onBegin until onEnd, connectListener or cancelTransfer clears
     * it. onDestroy cancels whatever it holds.
     */
    var currentTransfer: TaskController? = null

    lateinit var progressBar: ProgressBar
    lateinit var keyInput: EditText
    lateinit var downloadButton: View

    lateinit var errorLayout: View
    lateinit var helpText: TextView
    lateinit var errorText: TextView

    override fun setUp() {
        // TransferContext.instance must already be set, or the !! throws.
        setTheme(TransferContext.instance!!.themeResId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ts_activity_receive)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDefaultDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(resolveThemeAttribute(R.attr.sdkImageButtonBack))

        progressBar = findViewById(R.id.waitProgress)
        keyInput = findViewById(R.id.editKey)
        keyInput.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only the ENTER key's ACTION_UP clicks the button. ACTION_DOWN returns false, so
                // the field still gets its default handling.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        downloadButton.performClick()
                        return true
                    }
                }
                return false
            }
        })
        keyInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Text made only of spaces or control characters counts as empty. Typing "  "
                // keeps the button disabled.
                downloadButton.isEnabled =
                    !keyInput.text.toString().trim { it <= ' ' }.isEmpty()
                // Any edit after a failure hides the error and brings the help text back.
                if ((errorLayout.visibility == View.VISIBLE)) {
                    errorLayout.visibility = View.GONE
                    helpText.visibility = View.VISIBLE
                }
            }
        })

        // The listeners above read downloadButton, errorLayout and helpText when they fire. These
        // lateinit fields are assigned here, still inside onCreate, before any user input can
        // reach those listeners.
        downloadButton = findViewById(R.id.buttonDownload)
        // Stays disabled until afterTextChanged sees a non-blank key.
        downloadButton.isEnabled = false
        downloadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!downloading) {
                    val key = keyInput.getText().toString().trim { it <= ' ' }
                    // A blank key does nothing, and the keyboard stays open.
                    if (!key.isEmpty()) {
                        startTransfer(key)

                        // hide keyboard
                        val imm =
                            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(keyInput.windowToken, 0)
                    }
                }
            }
        })

        errorLayout = findViewById(R.id.layoutError)
        helpText = findViewById(R.id.textHelp)
        errorText = findViewById(R.id.textError)

        val intent = intent
        // An intent with actionStartActivity closes the screen at once. Otherwise a "key" extra
        // starts the download immediately, without the user pressing the button.
        if (intent != null && SdkTransferManager.actionStartActivity == intent.action) {
            finish()
        } else if (intent != null && intent.hasExtra("key")) {
            // getStringExtra can return null, and startTransfer passes a null key on to receive
            // unchanged.
            startTransfer(intent.getStringExtra("key"))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A key that arrives while a download is running is dropped by startTransfer's guard.
        if (intent != null && intent.hasExtra("key")) {
            startTransfer(intent.getStringExtra("key"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After connectListener's handoff, currentTransfer is null, so finishing this screen
        // leaves the handed-off transfer running.
        cancelTransfer()
    }

    fun cancelTransfer() {
        if (currentTransfer != null) {
            // Only a Running task is cancelled. future.get() then blocks the calling thread, which
            // is the main thread when called from onDestroy, until the task finishes. Exceptions
            // from get are logged, not rethrown. The reference is cleared whatever the task's
            // state.
            if (currentTransfer!!.status == TaskController.State.Running) {
                currentTransfer!!.cancel()
                val future: Future<*>? = currentTransfer!!.future
                if (future != null && !future.isDone) {
                    try {
                        future.get()
                    } catch (e: Exception) {
                        Logger.logException(currentTransfer, e)
                    }
                }
            }
            currentTransfer = null
        }
    }

    fun startTransfer(key: String?) {
        // Repeated starts are ignored while downloading. The flag is cleared only in onEnd's
        // error branch, so the user can retry with another key.
        if (downloading) {
            return
        }
        // Requires TransferContext.instance to be set. The UI switches to its busy state only
        // after receive returns.
        TransferContext.instance!!.transferManager.receive(
            key,
            transferObserver,
            SdkTransferManager.UiMode.UI_MODE_ACTIVITY
        )
        progressBar.visibility = View.VISIBLE
        downloadButton.isEnabled = false
        downloading = true
    }

    /**
     * Added as the progress observer in onBegin. When the first file starts it detaches itself and
     * transferObserver, then opens ActivityActivity and closes this screen.
     */
    val connectListener: TransferProgress.ProgressObserver =
        object : TransferProgress.ProgressObserver() {
            override fun onStarted(transferProgress: TransferProgress) {
                transferProgress.removeObserver(this)
                // transferObserver is removed straight from the task's observers list, so after
                // the handoff it is no longer among that task's observers.
                transferProgress.observers.remove(transferObserver)

                val intent =
                    Intent(
                        applicationContext,
                        ActivityActivity::class.java
                    )
                // Cleared before finish() so that onDestroy's cancelTransfer does not cancel the
                // transfer that ActivityActivity now shows.
                currentTransfer = null
                startActivity(intent)
                finish()
            }
        }

    val transferObserver: TaskController.TaskObserver =
        object : TaskController.TaskObserver() {
            override fun onEnd(sender: TaskController) {
                // currentTransfer is set only in onBegin, and it is cleared here before the result
                // is handled.
                currentTransfer = null

                if (sender.hasError) {
                    progressBar.visibility = View.INVISIBLE
                    cancelTransfer()
                    // The button is enabled again only if the field still holds a non-blank key.
                    downloadButton.isEnabled = !keyInput.text.toString()
                        .trim { it <= ' ' }
                        .isEmpty()
                    downloading = false
                    val errorText: String?
                    // Transfer error codes reported by the task
                    when (sender.lastError) {
                        513 -> errorText = getString(R.string.sdk_error_wrong_api_key)
                        524 -> errorText =
                            getString(R.string.sdk_transfer_error_bypeer)
                        532 -> errorText =
                            getString(R.string.sdk_message_invalid_key)
                        533 -> errorText =
                            getString(R.string.sdk_invalid_download_path)
                        534 -> errorText =
                            getString(R.string.sdk_storage_full)
                        else -> errorText = String.format(
                            getString(R.string.sdk_transfer_error_with_code),
                            sender.lastError
                        )
                    }
                    // Qualified with this@ReceiveActivity because the local errorText string hides
                    // the TextView field of the same name.
                    this@ReceiveActivity.errorText.text = errorText
                    errorLayout.visibility = View.VISIBLE
                    helpText.visibility = View.GONE
                } else {
                    // A successful end moves on to ActivityActivity even if connectListener never
                    // fired.
                    val intent =
                        Intent(
                            applicationContext,
                            ActivityActivity::class.java
                        )
                    startActivity(intent)
                    finish()
                }
            }

            override fun onBegin(sender: TaskController) {
                // The cast expects the task to be a TransferProgress. Any other TaskController
                // throws ClassCastException here.
                currentTransfer = sender
                (sender as TransferProgress).addObserver(connectListener)
            }
        }
}
