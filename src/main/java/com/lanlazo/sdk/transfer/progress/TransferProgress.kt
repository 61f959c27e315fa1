/*
 * Tracks a file transfer task's progress and relays task events to typed listeners, on top of
 * TaskController. When the task reports its file list (event 2574), onTaskStateChanged resets the
 * counters and indexes the files. Later per-file events in category 100 update the active set, the
 * finished totals and a 0–10000 progress value, which updateProgress pushes to ProgressObserver
 * instances. Key changes are forwarded to KeyObserver listeners through dispatchTaskEvent.
 * markRunning and onBeforeTask clear the per-run flags, and reset drops every registered observer.
 */
package com.lanlazo.sdk.transfer.progress

import com.lanlazo.paprika.transfer.TransferTask
import com.lanlazo.sdk.transfer.log.DeviceUtils
import com.lanlazo.sdk.transfer.model.TransferMode
import com.lanlazo.sdk.transfer.model.TransferState
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

public abstract class TransferProgress: TaskController() {

    public abstract class MessageListener : SenderListener()

    public abstract class KeyObserver() : TaskEventListener() {
        /**
         * Called from dispatchTaskEvent on event 2571; value is null when the event data is not a
         * String.
         */
        public open fun onKeyChanged(sender: TransferProgress, value: String?) {}
    }

    /**
     * Every callback is a no-op by default, so subclasses override only what they need; all calls
     * come from onTaskStateChanged or updateProgress.
     */
    public abstract class ProgressObserver() {
        public open fun onStarted(sender: TransferProgress) {}
        public open fun onFileStarted(
            sender: TransferProgress,
            index: Int,
            count: Int,
            file: TransferTask.FileState
        ) {
        }

        /**
         * num is the progress value from 0 to 10000 and denom is always 10000 when called from
         * updateProgress.
         */
        public open fun onFileProgress(
            sender: TransferProgress,
            num: Int,
            denom: Int,
            index: Int,
            file: TransferTask.FileState
        ) {
        }

        public open fun onCompleted(sender: TransferProgress) {}

        public open fun onFileCompleted(
            sender: TransferProgress,
            index: Int,
            count: Int,
            file: TransferTask.FileState
        ) {
        }
    }

    /**
     * Iteration works on a snapshot, so an observer may add or remove observers from inside a
     * callback without breaking the loop.
     */
    protected var progressObservers = CopyOnWriteArrayList<ProgressObserver>()
    /**
     * Files that have started but not finished; their partial transferSize counts toward progress
     * until the finish event moves their totalSize into sizeTransferred.
     */
    private var activeFiles = HashSet<TransferTask.FileState>()
    @JvmField
    protected var expireTime: Long = -1L
    /**
     * Maps each file to its position in files; file events whose file is not a key here are
     * ignored.
     */
    public var fileIndexMap: HashMap<TransferTask.FileState, Int> = HashMap<TransferTask.FileState, Int>()
    public var finishedFilesCount: Int = 0
    public var sizeTransferred: Long = 0L
    /**
     * Last role passed to updateProgress; the finish event reuses it, so it may still be null if
     * no role event came first.
     */
    protected var role: Role? = null
    public var fileCountToTransfer: Int = 0
    public var files: Array<TransferTask.FileState>? = null
    /**
     * Set only after listeners have handled event 2574, and cleared again by markRunning.
     */
    private var fileListReceived: Boolean = false
    var firstFileStarted: Boolean = false
        private set
    /**
     * Scaled so that 10000 means complete.
     */
    var progress: Int = 0
        private set
    public var sizeToTransfer: Long = 0L
    public var transferId: String = UUID.randomUUID().toString()
    public val isStarted: Boolean
        get() = fileListReceived
    public var transferMode: TransferState = TransferState.IDLE

    protected enum class Role {
        ACTIVE, PASSIVE, SERVER
    }

    /**
     * Equal FileState entries share one key, so the later index overwrites the earlier one; null
     * input yields null, which the caller replaces with an empty map.
     */
    protected fun buildFileIndex(files: Array<TransferTask.FileState>?) : HashMap<TransferTask.FileState, Int>? {
        files ?: return null

        val fileIndexMap = HashMap<TransferTask.FileState, Int>(files.size)
        files.forEachIndexed { index, fileState ->
            fileIndexMap[fileState] = index
        }

        return fileIndexMap
    }

    /**
     * Adds completed sizes to the partial sizes of in-flight files, the same sum updateProgress
     * uses.
     */
    public val totalTransferredSize: Long
        get() { return sizeTransferred + activeSize() }

    protected fun activeSize(): Long {
        var size = 0L
        for (state in activeFiles) {
            size += state.transferSize
        }

        return size
    }

    public fun getExpireTime(): Long {
        if (expireTime != -1L) {
            return expireTime
        }

        // The task value is read as seconds; with the default of 600 the result is 600000 ms.
        val keyWaitSeconds = (getTaskValueOrDefault(259, 600L) as Number).toLong()
        return keyWaitSeconds * 1000L // ms
    }

    open val peerDeviceId: String?
        get() {
            // The cast throws if the task holds a non-String value here, which is why toString
            // wraps transferKey in a try block.
            return getTaskValue(258) as String?
        }

    open val transferKey: String?
        get() {
            return getTaskValue(256) as String?
        }

    // Maps the task's transfer mode onto the SDK's mode
    public val taskMode: TransferMode
        get() {
            // A missing value or one that is not a TransferTask.Mode maps to UNKNOWN instead of
            // failing.
            val mode = getTaskValue<Any>(260) as? TransferTask.Mode ?: return TransferMode.UNKNOWN
            return when (mode) {
                TransferTask.Mode.DIRECT -> TransferMode.DIRECT
                TransferTask.Mode.UPLOAD -> TransferMode.UPLOAD
                TransferTask.Mode.HYBRID -> TransferMode.HYBRID
                else -> TransferMode.UNKNOWN
            }
        }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString())
        // Goes through getExpireTime, so an unset expireTime prints the derived value rather than
        // -1.
        sb.append("expireTime : ").append(DeviceUtils.formatDateTime(getExpireTime())).appendLine()
        sb.append("transferMode : ").append(transferMode.name).appendLine()
        sb.append("finishedFilesCount : ").append(finishedFilesCount).appendLine()
        sb.append("fileCountToTransfer : ").append(fileCountToTransfer).appendLine()
        sb.append("sizeToTransfer : ").append(sizeToTransfer).appendLine()
        sb.append("sizeTransferred : ").append(sizeTransferred).appendLine()
        sb.append("key : ")
        try {
            sb.append(transferKey)
        } catch (e : Exception) {
            sb.append("Error")
        }
        sb.appendLine()
        return sb.toString()

    }

    override fun reset() {
        super.reset()
        // Observers do not survive a reset and must be registered again with addObserver.
        progressObservers.clear()

    }


    override fun dispatchEvent(category: Int, event: Int, data: Any?) {
        super.dispatchEvent(category, event, data)
        // Only listeners that are MessageListener instances are picked out; the branches below
        // take no action for them.
        val list: List<MessageListener> =
            senderListeners.mapNotNull { it as? MessageListener }
        list.forEach { l: MessageListener ->
            when (event) {
                522 -> {

                }
                523 -> {

                }
                524 -> {

                }
            }
        }
    }

    override fun dispatchTaskEvent(category: Int, event: Int, data: Any?) {
        super.dispatchTaskEvent(category, event, data)
        // Only the 2571 branch calls a listener; the other event branches do nothing.
        val list: List<KeyObserver> =
            taskEventListeners.mapNotNull { it as? KeyObserver }
        list.forEach { l: KeyObserver ->
            when (event) {
                2570 -> {

                }
                2571 -> {
                    l.onKeyChanged(this, data as? String)
                }
                2572 -> {

                }
                2573 -> {

                }
                2574 -> {
                    @Suppress("UNCHECKED_CAST")
                    val data0: Array<TransferTask.FileState> = data as? Array<TransferTask.FileState> ?: return@forEach
                }
                2575 -> {

                }
            }
        }
    }

    override fun onBeforeTask() {
        firstFileStarted = false
        super.onBeforeTask()
    }

    override fun markRunning() {
        super.markRunning()
        // Clearing fileListReceived makes isStarted false until a new file list arrives.
        fileListReceived = false
        firstFileStarted = false
        expireTime = -1L
    }

    override fun onTaskStateChanged(category: Int, event: Int, data: Any?) {
        super.onTaskStateChanged(category, event, data)

        if (event == 2574) {
            @Suppress("UNCHECKED_CAST")
            files = data as? Array<TransferTask.FileState>
            // A null file list leaves an empty index, so every later file event is dropped.
            fileIndexMap = buildFileIndex(files) ?: HashMap()
            activeFiles = HashSet()
            finishedFilesCount = 0
            sizeToTransfer = 0L
            fileCountToTransfer = 0
            sizeTransferred = 0L
            val f = files
            if (f != null) {
                // Excluded files stay in the index and in files.size but add nothing to
                // sizeToTransfer or fileCountToTransfer.
                val filesToTransfer = f.filter { !it.isExcluded }
                filesToTransfer.forEach { file: TransferTask.FileState ->
                    sizeToTransfer += file.totalSize
                    fileCountToTransfer++
                }
            }
        }

        // Read after the 2574 block, so a file list arriving in this same call is already in use.
        val files = this.files
        if (category == 100) {
            if (files != null) {
                val file = data as? TransferTask.FileState
                val order = file?.let { fileIndexMap[it] }
                // Events proceed only when data is a FileState already in the index.
                if (file != null && order != null) {
                    when (event) {
                        25601 -> {
                            updateProgress(Role.ACTIVE, order, file)
                        }
                        25602 -> {
                            updateProgress(Role.PASSIVE, order, file)
                        }
                        25603 -> {
                            updateProgress(Role.SERVER, order, file)
                        }
                        25604 -> { // file transfer begins
                            // onStarted fires once per run, before the first onFileStarted, until
                            // onBeforeTask or markRunning clears the flag.
                            if (!firstFileStarted) {
                                firstFileStarted = true
                                progressObservers.forEach { l: ProgressObserver -> l.onStarted(this) }
                            }
                            // Added before observers are told, so progress read inside
                            // onFileStarted already counts this file.
                            activeFiles.add(file)
                            progressObservers.forEach { l: ProgressObserver ->
                                l.onFileStarted(
                                    this,
                                    order,
                                    files.size,
                                    file
                                )
                            }
                        }
                        25605 -> { // file transfer finished
                            progressObservers.forEach { l: ProgressObserver ->
                                l.onFileCompleted(
                                    this,
                                    order,
                                    files.size,
                                    file
                                )
                            }
                            activeFiles.remove(file)
                            // The file's full totalSize replaces its partial transferSize, which
                            // leaves with the removal above.
                            sizeTransferred += file.totalSize
                            finishedFilesCount += 1
                            // Once every file to transfer has finished (excluded files never
                            // do), clear active entries and pin sizeTransferred to sizeToTransfer,
                            // so progress ends at exactly 10000 when sizeToTransfer is above zero.
                            if (finishedFilesCount == fileCountToTransfer) { // Complete 1 session
                                activeFiles.clear()
                                sizeTransferred = this.sizeToTransfer
                                progressObservers.forEach { l: ProgressObserver -> l.onCompleted(this) }
                            }
                            // Runs after the totals change, so the last progress report after
                            // completion reflects the pinned sizeTransferred.
                            updateProgress(role, order, file)
                        }
                    }
                }
            }
        }
    }


    override fun onTaskEvent(category: Int, event: Int, data: Any?) {
        // Listeners run before fileListReceived is set, so isStarted is still false while they
        // handle event 2574.
        dispatchTaskEvent(category, event, data)

        if (event == 2574) {
            fileListReceived = true
        }
    }

    /**
     * Register ProgressObserver
     */
    public fun addObserver(l: ProgressObserver) {
        // Adding the same observer twice has no effect, so it is never notified twice.
        progressObservers.addIfAbsent(l)
    }

    /**
     * Unregister ProgressObserver
     */
    public fun removeObserver(l: ProgressObserver) {
        progressObservers.remove(l)
    }

    /**
     * Example: with sizeToTransfer 2000, sizeTransferred 500 and one active file at 250, the
     * result is 750 × 10000 / 2000 = 3750. The multiplication is done in Long before dividing, and
     * an empty transfer reports 10000 at once.
     */
    protected fun updateProgress(role: Role?, order: Int, file: TransferTask.FileState) {
        this.role = role
        val transferredSize = sizeTransferred + activeSize()
        this.progress = (if (this.sizeToTransfer == 0L) 10000 else (transferredSize * 10000L / this.sizeToTransfer).toInt())
        val iterator = progressObservers.iterator()
        while (iterator.hasNext()) {
            iterator.next().onFileProgress(this, this.progress, 10000, order, file)
        }
    }

    override fun stateToString(state: Int): String? {
        return when (state) {
            // Adds a name for state 526 and defers every other state to the parent class.
            526-> "ERROR_MY_KEY_DELETED"
            else -> super.stateToString(state)
        }
    }

    public companion object

}
