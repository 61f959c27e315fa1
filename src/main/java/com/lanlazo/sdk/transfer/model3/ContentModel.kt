/*
 * Holds the state of one unit of work that subclasses carry out in doWork, and reports each state
 * change to observers. execute resets progress, the cancel flag and the last error, moves through
 * Starting and Processing, and runs doWork while holding the model's lock. It then maps an
 * InterruptedException to Canceled and any other exception to Error, and always ends with
 * Finished. setState notifies the permanent observers first and extraObservers second, and the
 * latter are cleared after every run.
 */
package com.lanlazo.sdk.transfer.model3

import android.content.Context
import android.os.Bundle
import com.lanlazo.sdk.transfer.log.Logger
import java.util.concurrent.CopyOnWriteArrayList

abstract class ContentModel {

    interface Observer {

        fun onStateChange(model: ContentModel, state: State)

        fun onError(model: ContentModel, message: String?)

        fun onStart(model: ContentModel)

        fun onFinish(model: ContentModel, isSucceeded: Boolean)
    }

    var lastErrorMessage: String? = null
        internal set

    @Volatile
    var state: State = State.NotYet
        internal set(value) {
            field = value
        }

    var progress: Int = 0
        protected set

    @Volatile
    var canceled: Boolean = false
        internal set

    /**
     * Example: a run that hit Error keeps state Error even after Finished is set, since Finished
     * does not overwrite it, so this is false.
     */
    internal val isSuccessful get() = !canceled && state == State.Finished

    private val extras = HashMap<String, Any?>()
    protected val observers = CopyOnWriteArrayList<Observer>()

    fun addObserver(observer: Observer) {
        observers.addIfAbsent(observer)
    }

    /**
     * Observers for the current run only: execute and ContentModelRunner.restoreModel clear this
     * list once the run or restore has been reported.
     */
    internal val extraObservers = CopyOnWriteArrayList<Observer>()

    protected fun makeKey(suffix: String): String {
        // Prefixes the runtime class name, so subclass Foo in package a.b with suffix "x" gets
        // "a.b.Foo_x", and keys from different model classes do not collide.
        return "${javaClass.name}_$suffix"
    }

    fun putExtra(key: String, value: Any?) {
        if (value == null) {
            extras.remove(key)
        } else {
            extras[key] = value
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Any?> getExtra(key: String, def: T): T {
        // A missing key or a stored null both yield def; the cast is unchecked, so a stored value
        // of another type fails only where the caller uses it.
        val value = extras.getOrElse(key, { def }) ?: def
        return value as T
    }

    open fun restoreState(target: Bundle) {
        canceled = target.getBoolean("content_model_is_canceled")
        lastErrorMessage = target.getString("content_model_last_error_message")
        // The Bundle must hold a state written by saveState, because a missing entry fails the
        // cast to non-null State.
        state = target.getSerializable("content_model_state") as State
    }

    open fun saveState(target: Bundle) {
        target.putBoolean("content_model_is_canceled", canceled)
        target.putString("content_model_last_error_message", lastErrorMessage)
        target.putSerializable("content_model_state", state)
    }

    protected abstract fun doWork(context: android.content.Context, threadId: Int)

    fun execute(context: android.content.Context) {
        progress = 0
        canceled = false
        lastErrorMessage = null

        try {
            setState(State.Starting, null)
            setState(State.Processing, null)
            // Holding the model's lock here makes ContentModelRunner's saveModel and restoreModel
            // wait until doWork returns.
            synchronized(this) { doWork(context, progress) }
        } catch (e: InterruptedException) {
            setState(State.Canceled, null)
            Logger.logException(this, e)
        } catch (e: Exception) {
            setState(State.Error, e.message)
            Logger.logException(this, e)
        }

        // Reached on every path, including after either catch, so every run ends with exactly one
        // round of onFinish calls.
        setState(State.Finished, null)
        extraObservers.clear()
    }

    fun setState(state: State, message: String?) {
        // Finished keeps an earlier Error or Canceled, so a failed run never reads as a success.
        if (state != State.Finished || (this.state != State.Error && this.state != State.Canceled)) this.state = state

        if (observers.isNotEmpty()) {
            for (observer in observers) {
                observer.onStateChange(this, state)
            }
        }

        if (extraObservers.isNotEmpty()) {
            for (observer in extraObservers) {
                observer.onStateChange(this, state)
            }
        }

        when (state) {
            State.Starting -> {
                if (observers.isNotEmpty()) {
                    for (observer in observers) {
                        observer.onStart(this)
                    }
                }

                if (extraObservers.isNotEmpty()) {
                    for (observer in extraObservers) {
                        observer.onStart(this)
                    }
                }
            }

            State.Error -> {
                lastErrorMessage = message

                if (observers.isNotEmpty()) {
                    for (observer in observers) {
                        observer.onError(this, message)
                    }
                }

                if (extraObservers.isNotEmpty()) {
                    for (observer in extraObservers) {
                        observer.onError(this, message)
                    }
                }
            }

            State.Finished -> {
                // Read after the assignment above: Finished after Processing gives true, while
                // after Error or Canceled the state stays as it was and observers get false.
                val isSucceeded = this.state == State.Finished

                if (observers.isNotEmpty()) {
                    for (observer in observers) {
                        observer.onFinish(this, isSucceeded)
                    }
                }

                if (extraObservers.isNotEmpty()) {
                    for (observer in extraObservers) {
                        observer.onFinish(this, isSucceeded)
                    }
                }
            }

            else -> {}
        }
    }

    enum class State {
        NotYet,
        Starting,
        Processing,
        Error,
        Canceled,
        Finished
    }
}
