/*
 * Shows a scrolling list of running transfers, incoming received keys and stored transfer history,
 * and lets the user cancel, delete, receive, share or copy each entry. All rows live in the shared
 * items list that ItemAdapter draws; each change to that list is followed by an adapter notify
 * call, and adapterObserver then shows or hides the empty view. New rows come from three places:
 * onCreate's snapshot of pending transfers, transferListener when a transfer starts, and
 * keyReceiver when a received key is inserted. onCreate sets listProvider before anything reads
 * model, and onDestroy undoes its listener, receiver and observer registrations.
 */
package com.lanlazo.sdk.transfer.activity

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.ClipboardManager
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.model3.ContentModelRunner
import com.lanlazo.sdk.transfer.model2.TransferListModel
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.dialog.BaseActivity
import com.lanlazo.sdk.transfer.dialog.RemoveItemClickListener
import com.lanlazo.sdk.transfer.dialog.ActivityListLoader
import com.lanlazo.sdk.transfer.dialog.TrustRequestListener
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.model2.TransferListProvider
import com.lanlazo.sdk.transfer.log.FileUtils
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.model.TransferState
import com.lanlazo.sdk.transfer.push2.DeviceCache
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.UploadRequest
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.progress.TransferProgress
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedList

/**
 * The screen's activity. It keeps the list state and the handshake field activeTransfer, which
 * ReceivedKeyItem.startReceive and transferListener both read and write.
 */
class ActivityActivity : BaseActivity() {

    companion object {
        @JvmField
        var sessionCounter = 0
    }

    /**
     * TransferItem and HistoryItem choose SHARED_LINK, SEND or RECEIVE from their transfer mode;
     * ReceivedKeyItem is always RECEIVED_KEY. CardViewHolder.bindItem picks its layout from this
     * value.
     */
    enum class ItemType {
        SEND,
        RECEIVE,
        SHARED_LINK,
        RECEIVED_KEY,
    }

    /**
     * The !! throws until onCreate has assigned listProvider, so this getter may only be read
     * after that point.
     */
    val model: TransferListModel
        get() = listProvider!!.model

    var listProvider: TransferListProvider? = null
    @JvmField
    val uiHandler: Handler = Handler(Looper.getMainLooper())

    var recyclerView: RecyclerView? = null
    @JvmField
    var adapter: ItemAdapter? = null
    @JvmField
    var emptyView: View? = null
    @JvmField
    var progressView: View? = null

    /**
     * The common view of one row. The adapter and click handlers read only these members, so each
     * subclass maps its own source (live transfer, received key or history record) onto them. The
     * default expiryTime of 0 makes expired true for any subclass that does not override it.
     */
    abstract inner class ListItem {
        open val transfer: TransferProgress?
            get() = null

        abstract val keyCode: String?
        open val expiryTime: Long
            get() = 0L

        abstract val fileCount: Int
        abstract val deviceId: String?
        open val receivedKey: ReceivedKeysTable.ReceivedKey?
            get() = null

        open val link: String?
            get() = ""

        abstract val size: Long
        abstract val timestamp: Long

        open val transferId: String?
            get() = ""

        abstract val type: ItemType

        open val canceled: Boolean
            get() = false

        /**
         * expiryTime is compared against epoch milliseconds, so every subclass must report it in
         * milliseconds; ReceivedKeyItem scales its second-based values up for this reason.
         */
        open val expired: Boolean
            get() = System.currentTimeMillis() > expiryTime

        open val finished: Boolean
            get() = false

        open val canceledByPeer: Boolean
            get() = false

        open val completed: Boolean
            get() = false

        /**
         * Returns true only when a receive was actually started; the receive button's handler
         * checks this before it asks about device trust.
         */
        open fun startReceive(): Boolean {
            return false
        }
    }

    /**
     * A row backed by a live TransferProgress. Its observer redraws the row when the transfer
     * ends, and onDestroy removes that observer from the transfer.
     */
    inner class TransferItem : ListItem {

        override val transfer: TransferProgress
        var observer: TaskController.TaskObserver? = null
        var sizeOverride: Long? = null
        var fileCountOverride: Int? = null

        constructor(d: TransferProgress) : super() {
            // The position is looked up at the time the transfer ends rather than stored, because
            // rows are inserted at index 0 and removed later, which shifts indices. If the row is
            // gone, indexOf returns null and nothing is notified.
            this.observer = object : TaskController.TaskObserver() {
                override fun onEnd(sender: TaskController) {
                    val pos = indexOf(this@ActivityActivity, this@TransferItem)
                    if (pos != null) {
                        adapter?.notifyItemChanged(pos)
                    }
                }
            }

            // transfer is assigned before addObserver is called on it; the observer is kept in a
            // field so onDestroy can remove this exact instance.
            transfer = d
            transfer.addObserver(this.observer!!)
        }

        /**
         * Used when a received-key row is replaced, so the card keeps the key's size and file
         * count.
         */
        constructor(d: TransferProgress, size: Long, fileCount: Int) : this(d) {
            this.sizeOverride = size
            this.fileCountOverride = fileCount
        }

        override val keyCode: String?
            get() {
                return transfer.transferId
            }

        override val expiryTime: Long
            get() {
                return transfer.getExpireTime()
            }

        override val fileCount: Int
            get() {
                // Falls back to the transfer's own count when the three-argument constructor was
                // not used.
                return fileCountOverride ?: transfer.fileCountToTransfer
            }

        override val deviceId: String?
            get() {
                return transfer.peerDeviceId
            }

        override val link: String?
            get() {
                // Only sending transfers report a link, read from task value 4096 with an empty
                // default; receiving transfers always give "".
                return if (transfer.transferMode.isSending()) transfer.getTaskValueOrDefault(4096, "")
                else ""
            }

        override val size: Long
            get() {
                // The three-argument constructor is passed key.fileSize, so a row that replaced a
                // received key keeps the key's size instead of the transfer's.
                return sizeOverride ?: transfer.sizeToTransfer
            }

        override val timestamp: Long
            get() {
                // A running transfer shows when it became active; once finished, it shows when it
                // was deactivated.
                return if (transfer.isFinished) transfer.deactivatedTime else transfer.activatedTime
            }

        override val transferId: String?
            get() {
                return transfer.transferId
            }

        override val type: ItemType
            get() {
                val mode = transfer.transferMode

                // UPLOAD_TO_SERVER is tested before isSending, so an upload always maps to
                // SHARED_LINK whatever isSending returns for it.
                if (mode == TransferState.UPLOAD_TO_SERVER) {
                    return ItemType.SHARED_LINK
                } else if (mode.isSending()) {
                    return ItemType.SEND
                } else {
                    return ItemType.RECEIVE
                }
            }

        override val canceled: Boolean
            get() {
                // A transfer counts as canceled only once it is finished, so a cancel that is
                // still in progress leaves the row in its running state.
                return transfer.isFinished && transfer.canceled
            }

        override val finished: Boolean
            get() {
                return transfer.isFinished
            }

        override val canceledByPeer: Boolean
            get() {
                // Implies canceled, so bindItem only reaches this value inside its canceled
                // branch.
                return canceled && transfer.isCompleted
            }

        override val completed: Boolean
            get() {
                // Requires the transfer to be finished and its detailedState to equal 257; a
                // finished transfer that is neither completed nor canceled is shown as failed.
                return transfer.isFinished && transfer.detailedState == 257
            }
    }

    @JvmField

    val items: MutableList<ListItem> = arrayListOf()

    /**
     * Compares by identity (===) and scans the whole list, so it returns the last matching index,
     * or null if the item is no longer present. For example, with items [A, B, A], indexOf(A)
     * gives 2.
     */
    fun indexOf(activity: ActivityActivity, f: ListItem): Int? {
        var i: Int? = null

        for (j in 0..<activity.items.size) {
            if (activity.items[j] === f) {
                i = j
            }
        }
        return i
    }

    /**
     * A row for a received key that has not been downloaded yet. Its values come from the stored
     * key record, and startReceive replaces the row with a TransferItem once the download begins.
     */
    inner class ReceivedKeyItem(
        var key: ReceivedKeysTable.ReceivedKey
    ) : ListItem() {
        override val type: ItemType
            get() {
                return ItemType.RECEIVED_KEY
            }

        override val keyCode: String?
            get() {
                return this.key.key
            }

        override val receivedKey: ReceivedKeysTable.ReceivedKey
            get() {
                return key
            }

        override val timestamp: Long
            get() {
                // sentAt is stored in seconds and scaled to milliseconds for the date formatting;
                // for example, a sentAt of 90 becomes 90000.
                return this.key.sentAt.toLong() * 1000L
            }

        override val size: Long
            get() {
                return this.key.fileSize
            }

        override val fileCount: Int
            get() {
                return this.key.fileCount
            }

        override val deviceId: String?
            get() {
                return this.key.deviceId
            }

        override val expiryTime: Long
            get() {
                // Scaled from seconds to milliseconds so the inherited expired check and
                // bindItem's remaining-time math compare like units.
                return this.key.expireAt.toLong() * 1000L
            }

        /**
         * Set on the first successful call, so repeated taps on the receive button start at most
         * one receive per row.
         */
        var requested = false

        override fun startReceive(): Boolean {
            if (requested) {
                return false
            } else {
                requested = true

                // This observer is handed to the transfer manager along with the key. When the
                // transfer begins, it turns this row into a live transfer row.
                val observer = object : TaskController.TaskObserver() {
                    override fun onBegin(sender: TaskController) {
                        // Removes itself so the start is handled only once.
                        sender.observers.remove(this)

                        // A null position means the row was removed in the meantime, and then
                        // nothing is replaced.
                        val pos = indexOf(activity(), this@ReceivedKeyItem)
                        if (pos != null) {
                            val d = sender as TransferProgress
                            val a = activity()

                            // Works as a handshake with transferListener.onStarted for the same
                            // transfer. Whichever side sees d already stored in activeTransfer
                            // clears it and does nothing more. When onBegin runs first, it records
                            // d and replaces the row in place, so onStarted clears the mark
                            // instead of inserting a second row at the top.
                            if (d === a.activeTransfer) {
                                a.activeTransfer = null
                            } else {
                                a.activeTransfer = d
                                a.items[pos] = TransferItem(d, key.fileSize, key.fileCount)
                                a.adapter?.notifyItemChanged(pos)
                            }
                        }
                    }
                }

                // Starts the receive for this key, then deletes the stored key by rowId. The row
                // stays in items until onBegin replaces it, and the method reports true so the
                // caller goes on to the trust check.
                TransferContext.instance!!.transferManager.receive(this.key.key, observer, SdkTransferManager.UiMode.UI_MODE_ACTIVITY)
                TransferContext.instance!!.sessionManager.receivedKeys.deleteById(this.key.rowId)
                return true
            }
        }

        private fun activity(): ActivityActivity {
            return this@ActivityActivity
        }
    }

    /**
     * A stored history record. finished is fixed to true, so bindItem always takes its
     * final-state branch for these rows.
     */
    inner class HistoryItem : ListItem {

        /**
         * A summary that supplies the size and file count, while stats supplies every other value
         * shown on the card.
         */
        var summary: TransferListModel.TransferSummary
        var stats: TransferHistoryTable.TransferHistory

        constructor(stats: TransferHistoryTable.TransferHistory, summary: TransferListModel.TransferSummary) : super() {
            this.stats = stats
            this.summary = summary
        }

        override val keyCode: String?
            get() {
                return stats.key
            }

        override val deviceId: String?
            get() {
                return this.stats.peerDeviceId
            }

        override val timestamp: Long
            get() {
                return this.stats.startTime
            }

        override val size: Long
            get() {
                return this.summary.totalSize
            }

        override val fileCount: Int
            get() {
                return this.summary.count
            }

        override val type: ItemType
            get() {
                val mode = this.stats.mode

                return if (mode === TransferState.UPLOAD_TO_SERVER) ItemType.SHARED_LINK
                else if (mode.isSending()) ItemType.SEND
                else ItemType.RECEIVE
            }

        override val finished: Boolean
            get() {
                return true
            }

        override val canceled: Boolean
            get() {
                // The state is compared as text, so any value other than these two strings yields
                // a row that is neither canceled nor completed, and bindItem shows it as failed.
                return stats.state == "FINISHED_CANCEL"
            }

        override val canceledByPeer: Boolean
            get() {
                return stats.cancelByOpponent
            }

        override val completed: Boolean
            get() {
                return stats.state == "FINISHED_SUCCESS"
            }

        override val link: String
            get() {
                // A missing link becomes "", which the share and copy handlers treat as nothing to
                // act on.
                return if (stats.link != null) stats.link!! else ""
            }

        override val transferId: String?
            get() {
                return stats.transferId
            }

        override val expiryTime: Long
            get() {
                return this.stats.expireTime
            }
    }

    /**
     * Draws the items list into cards. Binding reads only ListItem members, so every row kind
     * shares one view type and one layout.
     */
    inner class ItemAdapter : RecyclerView.Adapter<CardViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            // Binding is skipped if the position is past the end of the list, which can happen if
            // the list shrank before the view was bound.
            if (position < items.size) {
                val f = items[position]
                val time = f.timestamp
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = time
                // A timestamp from the current year leaves out the year. For example, a date from
                // this year shows only weekday and date, while one from last year also shows the
                // year.
                if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                    holder.dateText.text = DateUtils.formatDateTime(
                        this@ActivityActivity, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
                    )
                } else {
                    holder.dateText.text = DateUtils.formatDateTime(
                        this@ActivityActivity, time,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY
                    )
                }
                // hh with a marks a 12-hour clock, so 14:05 is shown as 02:05 with the locale's PM
                // marker.
                val formatter = SimpleDateFormat("hh:mm a")
                holder.timeText.text = formatter.format(f.timestamp)
                // Reset on every bind, so the first progress callback after a rebind sets the
                // bar's max and the file count again.
                holder.progressInitialized = false
                holder.transfer = f.transfer

                val t = holder.transfer

                // Only unfinished transfers get a progress observer. An observer still attached to
                // a previously bound transfer is not removed here; it removes itself on its next
                // callback, because that sender no longer matches holder.transfer.
                if (t != null && !t.isFinished) {
                    if (holder.progressObserver == null) {
                        holder.progressObserver = holder.HolderProgressObserver()
                    }
                    t.addObserver(holder.progressObserver!!)
                } else {
                    holder.progressObserver = null
                }

                // Must run before the visibility check below, because bindItem decides whether
                // fileCountText is visible for this row.
                holder.bindItem(f)

                // A visible file count means a running transfer, so size and count go in separate
                // fields. Otherwise they are combined into sizeText; for example, if formatSize
                // gives "2 MB" and there are 3 files, the text is "2 MB/3" followed by the
                // sdk_files string.
                if (holder.fileCountText.visibility == View.VISIBLE) {
                    holder.setFileCount(f.fileCount)
                    holder.sizeText.text = FileUtils.formatSize(f.size)
                } else {
                    holder.sizeText.text = String.format(
                        "%1\$s/%2\$d %3\$s", FileUtils.formatSize(f.size), f.fileCount, getString(R.string.sdk_files)
                    )
                }

                val cache = TransferContext.instance!!.deviceCache
                val rk = f.receivedKey

                // Received keys carry their own names, so no device lookup is needed; an empty
                // profile name falls back to the device name.
                if (rk != null) {
                    if (rk.profileName != null && !rk.profileName!!.isEmpty()) {
                        holder.profileText.text = rk.profileName
                    } else {
                        holder.profileText.text = rk.deviceName
                    }

                    holder.deviceText.text = rk.deviceName
                } else {
                    // The names are cleared first so that a recycled card does not show the
                    // previous row's device while the cache lookup runs.
                    holder.bindDeviceInfo(null)
                    cache.getDevice(f.deviceId, holder.DeviceInfoCallback())
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.ts_card_activity, parent, false)
            return CardViewHolder(v)
        }
    }

    /**
     * One card. The click handlers look up the row through adapterPosition each time they fire
     * rather than keeping a captured item, because the holder is rebound as the list scrolls and
     * changes.
     */
    inner class CardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @JvmField
        val activity: ActivityActivity = this@ActivityActivity

        /**
         * The transfer this card is currently bound to; HolderProgressObserver compares each
         * sender against this value to ignore callbacks for a transfer the card no longer shows.
         */
        var transfer: TransferProgress? = null
        var progressInitialized: Boolean = false
        var progressObserver: TransferProgress.ProgressObserver? = null
        var dateText: TextView
        var timeText: TextView
        var stateText: TextView
        var profileText: TextView
        var deviceText: TextView
        var sizeText: TextView
        var fileCountText: TextView
        var messageText: TextView
        var cancelButton: View
        var deleteButton: View
        var receiveButton: View
        var shareButton: View
        var linkText: TextView
        var progressBar: ProgressBar

        /**
         * Null while the holder is not attached to an adapter position, or when that position is
         * past the current end of items.
         */
        val item: ListItem?
            get() {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && position < items.size) {
                    return items[position]
                }
                return null
            }

        init {
            cancelButton = v.findViewById(R.id.cancel)
            // Only rows with a live transfer can be canceled, after the user confirms. Shared
            // links get their own wording, and OK calls cancel on the transfer.
            cancelButton.setOnClickListener(View.OnClickListener { view: View? ->
                val f = item
                if (f != null) {
                    if (f.transfer != null) {
                        val builder = AlertDialog.Builder(this@ActivityActivity)
                        builder.setMessage(if (f.type == ItemType.SHARED_LINK) R.string.activity_message_cancel_sharing else R.string.activity_message_cancel_transfer)

                        builder.setPositiveButton(R.string.button_ok) { dialog, which -> f.transfer!!.cancel() }

                        builder.setNegativeButton(R.string.button_cancel) { dialog, which -> }

                        builder.show()
                    }
                }
            })

            this.deleteButton = v.findViewById(R.id.delete)
            // bindItem runs first so the card's state is refreshed before the dialog opens. An
            // unexpired shared link gets a stronger warning, and RemoveItemClickListener receives
            // this holder, the position and the item.
            this.deleteButton.setOnClickListener(View.OnClickListener { view: View? ->
                val adapterPosition = adapterPosition
                if (adapterPosition < items.size) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        val f = items[adapterPosition]
                        this.bindItem(f)
                        val builder = AlertDialog.Builder(this@ActivityActivity)
                        builder.setMessage(if (f.type == ItemType.SHARED_LINK && !f.expired) R.string.sdk_alert_delete_activity_warning else R.string.sdk_alert_delete_activity)

                        builder.setPositiveButton(R.string.button_ok, RemoveItemClickListener(this, adapterPosition, f))
                        builder.setNegativeButton(R.string.button_cancel, null)
                        builder.show()
                    }
                }
            })

            this.receiveButton = v.findViewById(R.id.receive)
            // The trust prompt runs only if startReceive actually began a receive and the
            // trusted-device setting is ASK; the sender's device is then looked up with a
            // TrustRequestListener.
            this.receiveButton.setOnClickListener(View.OnClickListener { view: View? ->
                val f = item

                if (f != null) {
                    if (f.startReceive()) {
                        val deviceId = f.deviceId

                        if (TransferContext.instance!!.settings.trustedDevicesOption == SendAnywhere.TrustedDevicesOption.ASK) {
                            TransferContext.instance!!.deviceCache.getDevice(deviceId, TrustRequestListener(this@ActivityActivity))
                        }
                    }
                }
            })

            shareButton = v.findViewById(R.id.share)
            // Offers the link through the system share chooser as plain text, and only while the
            // item is unexpired and the link is non-empty.
            shareButton.setOnClickListener(View.OnClickListener { view: View? ->
                val f = item
                if (f != null) {
                    bindItem(f)

                    if (!f.expired) {
                        val str = f.link
                        if (str != null && !str.isEmpty()) {
                            val activity = this@ActivityActivity
                            val message = str

                            val sendIntent = Intent()

                            sendIntent.setAction(Intent.ACTION_SEND)
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
                            sendIntent.setType("text/plain")

                            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.title_link_share)))
                        }
                    }
                }
            })

            linkText = v.findViewById(R.id.textLink)
            // Copies the link to the clipboard on tap, with the same expiry and empty-link checks
            // as sharing.
            linkText.setOnClickListener(View.OnClickListener { view: View? ->
                val f = item
                if (f != null) {
                    if (!f.expired) {
                        val str = f.link
                        if (str != null && !str.isEmpty()) {
                            val activity = this@ActivityActivity
                            // Below API 11, the older android.text.ClipboardManager with its text
                            // property is used; from API 11 on, the framework's ClipboardManager
                            // takes a ClipData.
                            if (Build.VERSION.SDK_INT < 11) {
                                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.text = str
                            } else {
                                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                val clip = ClipData.newPlainText("Copied Text", str)
                                clipboard.setPrimaryClip(clip)
                            }

                            // The sdk_copied_to_clipboard string is formatted with the copied
                            // link.
                            Toast.makeText(activity, String.format(activity.getString(R.string.sdk_copied_to_clipboard), str), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })

            stateText = v.findViewById(R.id.textState)
            profileText = v.findViewById(R.id.textProfile)
            deviceText = v.findViewById(R.id.textDevice)
            timeText = v.findViewById(R.id.textTime)
            dateText = v.findViewById(R.id.textDate)
            sizeText = v.findViewById(R.id.textFileSize)
            fileCountText = v.findViewById(R.id.textFileCount)
            messageText = v.findViewById(R.id.textMessage)
            progressBar = v.findViewById(R.id.progress)
        }

        /**
         * Takes the remaining time in seconds and uses whole-number division. For example, 200000
         * s gives 3333 minutes, 55 hours and round(55/24.0) = 2 days, so the day form is used.
         * 5400 s gives 90 minutes and 1 hour, shown as 1 hour and 30 minutes. Anything under 48
         * hours uses the hour-minute form, such as 47 hours and 59 minutes.
         */
        fun formatExpiry(f: Long): String {
            val minutes = (f / 60L).toInt()
            val hours = minutes / 60
            val days = Math.round(hours / 24.0f)

            if (hours >= 48) {
                return String.format(resources.getString(R.string.key_expire_in_days), days)
            } else {
                val m = minutes % 60
                return String.format(resources.getString(R.string.key_expire_in_hour_minute), hours, m)
            }
        }

        /**
         * Shows the profile name, or the device name if the profile name is null or empty, and
         * always shows the device name in the second field. A null device clears both fields.
         */
        fun bindDeviceInfo(device: RecentDeviceTable.Device?) {
            if (device != null) {
                var name = device.profileName
                if (name == null || name.isEmpty()) {
                    name = device.deviceName
                }
                profileText.text = name
                deviceText.text = device.deviceName
            } else {
                profileText.text = ""
                deviceText.text = ""
            }
        }

        /**
         * The device cache may answer on another thread, so the result is posted to uiHandler. It
         * is only bound if the holder's current item still has that same deviceId reference, since
         * the card may have been recycled in the meantime.
         */
        inner class DeviceInfoCallback : DeviceCache.DeviceCacheCallback {
            override fun onDeviceRecord(deviceId: String, device: RecentDeviceTable.Device?) {
                uiHandler.post {
                    val f = item

                    if (f != null) {
                        if (deviceId === f.deviceId) {
                            bindDeviceInfo(device)
                        }
                    }
                }
            }

            override fun onDevice(deviceId: String) {
            }
        }

        /**
         * Formats the file_count string with the given count.
         */
        fun setFileCount(count: Int) {
            val str = resources.getString(R.string.file_count)
            fileCountText.text = String.format(str, count)
        }

        /**
         * Sets the visibility of every control in every branch, because a recycled holder may
         * still show the layout of a different kind of row.
         */
        fun bindItem(f: ListItem) {
            when (f.type) {
                ItemType.SEND, ItemType.RECEIVE, ItemType.SHARED_LINK -> {
                    if (f.finished) {
                        // When finished is true the card shows a final state with a delete
                        // button. Otherwise it shows a progress bar and a cancel button.
                        progressBar.visibility = View.GONE
                        this.cancelButton.visibility = View.GONE
                        this.deleteButton.visibility = View.VISIBLE
                        this.receiveButton.visibility = View.GONE
                        this.messageText.visibility = View.VISIBLE
                        fileCountText.visibility = View.INVISIBLE

                        // completed is tested before canceled, and anything finished that is
                        // neither of the two shows the failed text.
                        if (f.completed) {
                            when (f.type) {
                                ItemType.SEND -> stateText.text = resources.getString(R.string.sent)
                                ItemType.RECEIVE -> stateText.text = resources.getString(R.string.received)
                                ItemType.SHARED_LINK -> stateText.text = resources.getString(R.string.link_shared)
                                else -> stateText.text = ""
                            }
                            // The completed message takes the theme's colorAccent, resolved at
                            // bind time so it follows the theme set in setUp.
                            val typedValue = TypedValue()
                            theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                            messageText.setTextColor(typedValue.data)
                            messageText.setText(R.string.completed)
                        } else if (f.canceled) {
                            this.messageText.setTextColor(ContextCompat.getColor(this@ActivityActivity, R.color.viewHighlight))
                            if (f.canceledByPeer) {
                                this.stateText.setText(R.string.other_party_canceled)
                                this.messageText.setText(R.string.other_party_canceled)
                            } else {
                                this.stateText.setText(R.string.canceled)
                                this.messageText.setText(R.string.canceled)
                            }
                        } else {
                            this.stateText.setText(R.string.failed)
                            this.messageText.setText(R.string.failed)
                        }
                    } else {
                        this.progressBar.visibility = View.VISIBLE
                        this.cancelButton.visibility = View.VISIBLE
                        this.deleteButton.visibility = View.GONE
                        this.receiveButton.visibility = View.GONE
                        this.fileCountText.visibility = View.VISIBLE
                        this.messageText.visibility = View.GONE
                        this.messageText.text = ""

                        if (f.type == ItemType.SEND) {
                            this.stateText.setText(R.string.sending)
                        } else {
                            this.stateText.setText(R.string.receiving)
                        }
                    }

                    // Shared-link rows add the link text and share button and hide the device
                    // fields. Unless the row is canceled, the message is replaced with the
                    // remaining time or with expired, which overrides the completed text set
                    // above.
                    if (f.type == ItemType.SHARED_LINK) {
                        linkText.visibility = View.VISIBLE
                        if (!f.canceled) {
                            this.messageText.setTextColor(ContextCompat.getColor(this@ActivityActivity, R.color.viewHighlight))

                            // Milliseconds left until expiry, divided by 1000 because formatExpiry
                            // expects seconds.
                            val left = f.expiryTime - System.currentTimeMillis()

                            if (left > 0) {
                                this.messageText.text = formatExpiry(left / 1000L)
                            } else {
                                this.messageText.setText(R.string.expired)
                            }
                        }
                        linkText.text = f.link
                        this.profileText.visibility = View.INVISIBLE
                        this.deviceText.visibility = View.INVISIBLE
                        this.shareButton.visibility = View.VISIBLE
                    } else {
                        this.linkText.visibility = View.INVISIBLE
                        this.profileText.visibility = View.VISIBLE
                        this.deviceText.visibility = View.VISIBLE
                        this.shareButton.visibility = View.GONE
                    }
                }

                // A pending received key offers the receive button only while it is unexpired;
                // once expired, the message says so and only delete remains.
                ItemType.RECEIVED_KEY -> {
                    this.progressBar.visibility = View.GONE
                    this.cancelButton.visibility = View.GONE
                    this.shareButton.visibility = View.GONE
                    this.deleteButton.visibility = View.VISIBLE
                    this.messageText.visibility = View.VISIBLE
                    this.linkText.visibility = View.INVISIBLE
                    this.profileText.visibility = View.VISIBLE
                    this.deviceText.visibility = View.VISIBLE
                    this.fileCountText.visibility = View.INVISIBLE
                    this.stateText.setText(R.string.incoming)

                    this.messageText.setTextColor(ContextCompat.getColor(this@ActivityActivity, R.color.viewHighlight))

                    val left = f.expiryTime - System.currentTimeMillis()

                    if (left > 0) {
                        this.receiveButton.visibility = View.VISIBLE
                        this.messageText.text = formatExpiry(left / 1000L)
                    } else {
                        this.receiveButton.visibility = View.GONE
                        this.messageText.setText(R.string.expired)
                    }
                }
            }
        }

        /**
         * Updates this card's progress views. If a callback comes from a transfer other than
         * holder.transfer, the holder has been rebound, so the observer detaches itself from that
         * sender.
         */
        inner class HolderProgressObserver : TransferProgress.ProgressObserver() {

            override fun onFileProgress(
                sender: TransferProgress,
                progress: Int,
                max: Int,
                fileIndex: Int,
                state: TransferTask.FileState
            ) {
                super.onFileProgress(sender, progress, max, fileIndex, state)

                if (sender === transfer) {
                    initProgress(sender)
                    // The bar's max is 10000, set in initProgress, and sender.progress is written
                    // against that scale.
                    progressBar.progress = sender.progress
                    updateSizeText(sender)
                } else {
                    sender.removeObserver(this)
                }
            }

            override fun onStarted(sender: TransferProgress) {
                if (sender === transfer) {
                    initProgress(sender)
                    updateSizeText(sender)
                } else {
                    sender.removeObserver(this)
                }
            }

            /**
             * Runs once per binding, guarded by progressInitialized, which onBindViewHolder
             * resets.
             */
            fun initProgress(d: TransferProgress) {
                if (!progressInitialized) {
                    setFileCount(d.fileCountToTransfer)
                    progressBar.max = 10000
                    progressInitialized = true
                }
            }

            fun updateSizeText(d: TransferProgress) {
                // Shows the bytes moved so far against the total, each formatted by
                // FileUtils.formatSize.
                sizeText.text = String.format("%s / %s", FileUtils.formatSize(d.totalTransferredSize), FileUtils.formatSize(d.sizeToTransfer))
            }
        }
    }

    @JvmField

    var pendingItems: MutableList<ListItem>? = null
    /**
     * Marks a transfer started from a received-key row, so that exactly one of onBegin and
     * onStarted acts on it; onCompleted also clears it.
     */
    var activeTransfer: TransferProgress? = null
    /**
     * Registered with the transfer manager in onCreate and removed in onDestroy.
     */
    val transferListener: SdkTransferManager.TaskListener = object : SdkTransferManager.TaskListener {
        override fun onStarted(d: TransferProgress) {
            if (d === activeTransfer) {
                activeTransfer = null
            } else {
                // Unless the transfer was already handled by the handshake, its row is added at
                // the top and the whole list is redrawn.
                items.add(0, TransferItem(d))
                adapter?.notifyDataSetChanged()
            }
        }

        override fun onCompleted(d: TransferProgress) {
            if (d === activeTransfer) {
                activeTransfer = null
            }

            if (d.hasError) {
                // numeric error codes reported by the transfer
                when (d.lastError) {
                    532 -> Toast.makeText(
                        this@ActivityActivity, getString(R.string.sdk_message_invalid_key), Toast.LENGTH_SHORT
                    ).show()

                    533 -> showDialog(getString(R.string.sdk_invalid_download_path), null)
                    534 -> showDialog(getString(R.string.sdk_storage_full), null)
                    524 -> Toast.makeText(
                        this@ActivityActivity, getString(R.string.sdk_transfer_error_bypeer), Toast.LENGTH_SHORT
                    ).show()

                    else -> Toast.makeText(
                        this@ActivityActivity, String.format(getString(R.string.sdk_transfer_error_with_code), d.lastError), Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Shows the empty-state view whenever the adapter has no rows and hides it otherwise. Every
     * range callback delegates to onChanged, so any kind of notify triggers the check.
     */
    var adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            if (adapter!!.itemCount == 0) {
                if (emptyView!!.visibility != View.VISIBLE) {
                    emptyView!!.visibility = View.VISIBLE
                }
            } else if (emptyView!!.visibility == View.VISIBLE) {
                emptyView!!.visibility = View.GONE
            }
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            onChanged()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            onChanged()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            onChanged()
        }
    }

    /**
     * Registered for ReceivedKeysTable.ACTION_INSERTED. Each broadcast carries the new key as the
     * "data" extra, which is added as a row at the top; the !! throws if that extra is absent.
     */
    var keyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val key = intent.getParcelableExtra<ReceivedKeysTable.ReceivedKey?>("data")
            val item = ReceivedKeyItem(key!!)

            items.add(0, item)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun setUp() {
        // Applies the theme held by TransferContext, which bindItem's colorAccent lookup later
        // reads.
        setTheme(TransferContext.instance!!.themeResId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ts_activity_activity)

        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(resolveThemeAttribute(R.attr.sdkImageButtonBack))

        // Must come before any read of model, which dereferences listProvider.
        listProvider = TransferListProvider(this)

        // The SHARE and RECEIVED_KEY filters are added to the model before the loader is
        // registered and before the provider is started.
        model.filters.add(TransferListModel.TransferFilter.SHARE)
        model.filters.add(TransferListModel.TransferFilter.RECEIVED_KEY)

        val loader = ActivityListLoader(this, listProvider)
        listProvider!!.finishCallbacks.add(loader)

        // When the restored model reports success, the branch below is skipped, and pending items
        // are not collected again and the provider is not restarted.
        if (savedInstanceState != null) {
            listProvider!!.restoreModel(savedInstanceState)
        }

        val tm = TransferContext.instance!!.transferManager
        val transfersCount = tm.pendingTransfers.size

        emptyView = findViewById<View?>(R.id.layoutNoItems)
        progressView = findViewById<View?>(R.id.progressBar)

        if (!model.isSuccessful) {
            val pending = ArrayList<ListItem>()

            progressView!!.visibility = View.VISIBLE

            // The count was read earlier, so each step re-reads pendingTransfers and checks its
            // size; if the list shrank in the meantime, the missing entries are skipped.
            for (i in 0..<transfersCount) {
                val ts = tm.pendingTransfers
                val d: TransferProgress? = if (ts != null && ts.size > i) ts[i] else null

                if (d != null) {
                    pending.add(TransferItem(d))
                }
            }

            // The list is assigned under the same lock other code can hold on this activity,
            // before the provider's database work starts.
            synchronized(this) {
                this.pendingItems = pending
            }
            listProvider!!.start(ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Database.ordinal])
        }

        recyclerView = findViewById<RecyclerView?>(R.id.recyclerView)

        val recyclerViewLayoutManager = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(recyclerViewLayoutManager)

        // The observer is registered before the adapter is attached, so the empty view also reacts
        // to the first notify.
        adapter = ItemAdapter()
        adapter?.registerAdapterDataObserver(adapterObserver)
        recyclerView!!.setAdapter(adapter)

        val filter = IntentFilter(ReceivedKeysTable.ACTION_INSERTED)
        LocalBroadcastManager.getInstance(this).registerReceiver(keyReceiver, filter)

        // The transfer listener is added after the adapter exists, because its callbacks insert
        // rows and notify adapter.
        tm.listeners.add(transferListener)

        // Clears transfer notifications when the screen opens; onNewIntent does the same when the
        // screen is brought back.
        TransferContext.instance!!.notificationManager.cancelNotifications()
    }

    /**
     * Undoes each registration made in onCreate, then trims the manager's pending list.
     */
    override fun onDestroy() {
        super.onDestroy()

        adapter?.unregisterAdapterDataObserver(adapterObserver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keyReceiver)

        val tm = TransferContext.instance!!.transferManager
        tm.listeners.remove(transferListener)
        // The rows' observers are dropped too, so running transfers keep no reference to this screen.
        for (item in items) if (item is TransferItem) item.transfer.observers.remove(item.observer)

        // Finished transfers are collected first and removed in a second pass, so pendingTransfers
        // is not changed while it is being iterated.
        if (tm.pendingTransfers != null) {
            val list = LinkedList<TransferProgress>()

            for (p in tm.pendingTransfers) {
                if (p.isFinished) {
                    list.add(p)
                }
            }

            for (p in list) {
                tm.pendingTransfers.remove(p)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        TransferContext.instance!!.notificationManager.cancelNotifications()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()

        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the model so that onCreate can restore it and skip reloading when it was already
        // successful.
        if (listProvider != null) {
            listProvider!!.saveModel(outState)
        }
    }
}
