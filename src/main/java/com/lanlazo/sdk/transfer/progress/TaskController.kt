/*
 * Runs one or more BaseTask instances in sequence and relays their progress to observers and
 * listeners. start() stores the context and executor, then runs taskLoop either on that executor
 * or on the calling thread. Each pass asks the subclass's createTask() for a task, applies
 * options, calls onBeforeTask(), starts the task and blocks in await(). TaskCallback routes the
 * task's notifications into onTaskStateChanged, which updates the state fields and dispatches
 * events. A controller can be started only once; a second start() throws ReuseException.
 */
package com.lanlazo.sdk.transfer.progress

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.CallSuper
import com.lanlazo.paprika.transfer.AuthBaseTask
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.sdk.transfer.log.DeviceUtils
import com.lanlazo.sdk.transfer.log.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.jvm.Volatile

abstract class TaskController {

    /**
     * Replaced as a whole by configure() and read through getParam() and hasParam().
     */
    val params = HashMap<String, Any>()

    /**
     * Copy-on-write lists let these listener lists be iterated while listeners are added from
     * another thread.
     */
    protected val senderListeners = CopyOnWriteArrayList<SenderListener>()
    val observers = CopyOnWriteArrayList<TaskObserver>()
    val taskEventListeners = CopyOnWriteArrayList<TaskEventListener>()

    var options: AuthBaseTask.IOption? = null

    /**
     * Cleared at the top of every pass, so the loop repeats only if something sets it back to true
     * before the pass ends.
     */
    protected var looping: Boolean = false
    /**
     * Taken from the detailed state when the task reports state 1; isCompleted compares it with
     * 258.
     */
    protected var resultState: Int = 0

    var started: Boolean = false
        private set

    protected var executor: ExecutorService? = null

    var detailedState = 0
        private set
    /**
     * Reset to 0 at the start of each pass and set to the detailed code when the task reports
     * state 2.
     */
    var lastError = 0
        protected set
    var state = 0
        private set

    /**
     * Written by cancel() from any thread and read by taskLoop, which may run on an executor
     * thread; volatile makes the write visible there.
     */
    @Volatile
    var canceled = false
        private set

    val isCompleted: Boolean
        get() {
            return !canceled && resultState == 258
        }

    @get:JvmName("hasError")
    val hasError: Boolean
        get() = lastError != 0

    var activatedTime: Long = 0
        private set
    var deactivatedTime: Long = 0

    @JvmField
    protected var context: Context? = null
    /**
     * Zeroed when taskLoop begins and incremented after every pass, including a pass where
     * createTask() returned null.
     */
    protected var passCount = 0

    protected val taskCallback: TaskCallback = TaskCallback()
    var future: Future<*>? = null
        private set
    /**
     * While this is set, start() throws BusyException.
     */
    protected var currentTask: BaseTask? = null
    /**
     * Holds created tasks so cancel() can reach them. On state 1 the head is removed only when
     * more than one task is queued, so at least one task stays.
     */
    private val taskQueue = ConcurrentLinkedQueue<BaseTask>()

    val isFinished: Boolean
        get() = status == State.Finished

    var status = State.Ready
        protected set

    fun addObserver(observer: TaskObserver) {
        observers.addIfAbsent(observer)
    }

    fun addTaskEventListener(observer: TaskEventListener) {
        taskEventListeners.addIfAbsent(observer)
    }

    /**
     * The flag is set first so that taskLoop begins no further pass, then cancel is forwarded to
     * each queued task.
     */
    open fun cancel() {
        canceled = true
        taskQueue.forEach { it.cancel() }
    }

    /**
     * Does not clear started, so a reset controller still refuses a second start().
     */
    protected open fun reset() {
        observers.clear()
        senderListeners.clear()
        taskEventListeners.clear()

        taskQueue.clear()
        executor = null
        context = null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : TaskController> start(context: Context, executor: ExecutorService?): T {
        this.context = context
        if (started) throw ReuseException()

        started = true
        if (currentTask != null) throw BusyException()

        this.executor = executor
        this.future = null

        if (executor != null) {
            future = executor.submit(taskLoop)
        } else {
            taskLoop.run()
        }

        return this as T
    }

    /**
     * Two runnables are posted to the main thread through the Handler: one before the first pass
     * and one after the last. Posting does not wait, so they run on the main thread while the loop
     * continues on its own thread.
     */
    val taskLoop: Runnable = Runnable {
        Logger.logCommand(this@TaskController, "Starting TaskLoop.")
        activatedTime = System.currentTimeMillis()
        passCount = 0

        Handler(Looper.getMainLooper()).let { handler ->
            handler.post(TaskBeginRunnable(this@TaskController))
            looping = true
            while (!canceled && looping) {
                // One round of task
                Logger.logCommand(this@TaskController, "%dst Pass", passCount + 1)
                state = 0
                detailedState = 0
                lastError = 0
                looping = false

                // A null task skips the rest of the pass. Because looping is already false, the
                // loop then ends unless it has been set true again.
                val task: BaseTask? = createTask()
                if (task != null) {
                    Logger.logCommand(this@TaskController, "Task created.(%s)", task.toString())
                } else {
                    Logger.logCommand(this@TaskController, "Task is null")
                }

                if (task != null) {
                    currentTask = task
                    taskQueue.add(task)
                    Logger.logCommand(this@TaskController, "Task added to queue. Total count is %d", taskQueue.size)

                    // Options are applied before onBeforeTask(), so overrides of that hook see a
                    // configured task.
                    options?.apply {
                        Logger.logCommand(this@TaskController, "Setting option values")
                        task.setOptionValues(this)
                    }

                    onBeforeTask()
                    // Cancellation is checked again because onBeforeTask() or another thread may
                    // have canceled. In that case state 1 and detail 258 are written directly,
                    // without going through onTaskStateChanged, so resultState is not changed.
                    if (!canceled) {
                        // The listener is attached before start(), so notifications sent during
                        // start() reach onTaskStateChanged.
                        task.setOnTaskListener(taskCallback)
                        Logger.logCommand(this@TaskController, "Task starting")
                        task.start()
                        Logger.logCommand(this@TaskController, "Task awaiting")
                        task.await()
                        Logger.logCommand(this@TaskController, "Task finished")
                    } else {
                        // Canceled before the task could start
                        state = 1
                        detailedState = 258
                    }

                    Logger.logCommand(this@TaskController, "Begin task waiting Loop")
                    Logger.logCommand(this@TaskController, "End task waiting Loop")
                }
                passCount++
                Logger.logCommand(this@TaskController, "Incrementing passCount: %d", passCount)
            }

            Logger.logCommand(this@TaskController, "All finished")
            handler.post(TaskCompleteRunnable(this@TaskController))
            Logger.logCommand(this@TaskController, "Finishing TaskLoop.")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <R>getParam(key: String): R? {
        // A missing key yields null. Because of erasure, a wrong R surfaces only at the caller as
        // a ClassCastException.
        return params[key] as R?
    }
    /**
     * Looks up the enum's name(). It matches a Builder entry only if that enum's toString()
     * returns the name.
     */
    fun <R>getParam(param: Enum<*>): R? {
        return getParam(param.name)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getTaskValue(key: Int): T? {
        // Returns null when no task has been created yet.
        return currentTask?.getValue(key) as T?
    }

    fun <T> getTaskValueOrDefault(key: Int, defaultValue: T): T {
        // The default is also returned when the task holds a null value for the key.
        return getTaskValue(key) ?: defaultValue
    }

    fun hasParam(key: String): Boolean {
        return params.containsKey(key)
    }

    /**
     * Keys left out of the new block are dropped, because params is cleared before the new entries
     * are copied in.
     */
    fun configure(block: Builder<Any>.() -> Unit) {
        val builder = Builder<Any>().apply(block)
        params.clear()
        params.putAll(builder.entries)
    }

    protected abstract fun createTask(): BaseTask?

    protected open fun dispatchEvent(type: Int, eventCode: Int, param: Any?) {
        observers.forEach {
            it.onEvent(this, eventCode, param)
        }

        when (eventCode) {
            513,
            514,
            515,
            517,
            518 -> {
                senderListeners.forEach {

                }
            }
        }
    }

    @CallSuper
    open fun dispatchTaskEvent(type: Int, eventCode: Int, param: Any?) {
        observers.forEach {

        }

        when (eventCode) {
            2561 -> {
                taskEventListeners.forEach {

                }
            }
            2562 -> {
                taskEventListeners.forEach {

                }
            }
        }
    }

    @CallSuper
    protected open fun onBeforeTask() {
        observers.forEach {

        }
    }

    @CallSuper
    protected open fun markRunning() {
        status = State.Running
        observers.forEach {
            it.onBegin(this)
        }
    }

    @CallSuper
    protected open fun onTaskEvent(type: Int, eventCode: Int, param: Any?) {
        dispatchTaskEvent(type, eventCode, param)
    }

    @CallSuper
    protected open fun onTaskStateChanged(newState: Int, newDetailedState: Int, param: Any?) {
        state = newState
        detailedState = newDetailedState

        currentTask!!.apply {
            Logger.logCommand(this@TaskController, "%s: %s, %s, %s",
                this@TaskController::class.java.simpleName,
                stateToString(newState),
                stateToString(newDetailedState),
                param?.let { it::class.java.name } ?: "null"
            )

            observers.forEach {

            }
        }

        // Example: notify(2, 5, p) sets lastError to 5, makes hasError true and dispatches event 5
        // to the observers.
        when (newState) {
            2 -> {
                lastError = newDetailedState
                dispatchEvent(newState, newDetailedState, param)
            }
            1 -> {
                resultState = newDetailedState
                observers.forEach {

                }
                if (taskQueue.size > 1) {
                    taskQueue.poll()
                }
            }
            // State 10 is passed on to onTaskEvent, which dispatches it through dispatchTaskEvent.
            10 -> {
                onTaskEvent(newState, newDetailedState, param)
            }
        }
    }

    /**
     * Only -16777215 is resolved here. Every other code is delegated to the current task, giving
     * null when there is none.
     */
    open fun stateToString(stateCode: Int): String? {
        return when (stateCode) {
            -16777215 -> "Creating Task Failed."
            else -> currentTask?.stateToString(stateCode)
        }
    }

    override fun toString(): String {
        return StringBuilder(super.toString())
            .appendLine()
            .append("activatedTime : ").append(DeviceUtils.formatDateTime(activatedTime)).appendLine()
            .append("deactivatedTime : ").append(DeviceUtils.formatDateTime(deactivatedTime)).appendLine()
            .append("detailedState : ").append(stateToString(detailedState)).appendLine()
            .append("canceled : ").append(if (canceled) "Yes" else "No").appendLine()
            .append("lastError : ").append(stateToString(lastError)).appendLine()
            .append("status : ").append(status.name).appendLine()
            .append("state : ").append(stateToString(state)).appendLine()
            .append("task : ").append(currentTask?.let { it::class.java.simpleName } ?: "null").appendLine()
            .toString()
    }

    open class TaskObserver {
        open fun onBegin(sender: TaskController) {}
        open fun onEnd(sender: TaskController) {}

        open fun onEvent(sender: TaskController, eventCode: Int, param: Any?) {}
    }

    /**
     * An inner class, so each callback forwards to the controller that created it.
     */
    protected inner class TaskCallback : BaseTask.OnTaskListener {
        override fun onNotify(state: Int, detailedState: Int, param: Any?) {
            onTaskStateChanged(state, detailedState, param)
        }
    }

    class ReuseException : Exception("Do not reuse Command.")
    class BusyException : Exception("Task is busy. Already running.")

    open class SenderListener

    open class TaskEventListener

    /**
     * Keys are stored as key.toString(), so two different key objects with the same string
     * overwrite each other and the later value wins.
     */
    class Builder<T> {
        val entries = HashMap<String, T>()

        fun put(key: Any, value: T): Builder<T> {
            entries.put(key.toString(), value)
            return this
        }

        /**
         * A null value removes the key instead of storing it, so a later configure() leaves that
         * key absent from params.
         */
        fun putOrRemove(key: Any, value: T?): Builder<T> {
            val keyStr = key.toString()
            if (value != null) {
                entries.put(keyStr, value)
            } else {
                entries.remove(keyStr)
            }
            return this
        }
    }

    enum class State {
        Ready,
        Running,
        Finished
    }
}
