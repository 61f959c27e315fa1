/*
 * Runs one ContentModel, either inline or on an ExecutorService, and turns the model's observer
 * callbacks into runner-level listeners and callbacks. The constructor registers a private
 * observer on the model. Its onStart marks the runner running and fires the listeners, then the
 * start callbacks. Its onFinish runs finishTask, which fires the finish callbacks only on success,
 * then every listener, then drops the future. The future also keeps start from overlapping runs,
 * and saving and restoring the model happen under the model's lock.
 */
package com.lanlazo.sdk.transfer.model3

import android.content.Context
import android.os.Bundle
import androidx.annotation.WorkerThread
import com.lanlazo.sdk.transfer.log.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

open class ContentModelRunner<out T : ContentModel> (val context: android.content.Context, @JvmField val model: T) {

    /**
     * Leaves only onFinish to implement, because onStart and onError do nothing.
     */
    abstract class EmptyListener : Listener {
        @WorkerThread
        override fun onStart(sender: ContentModelRunner<*>) {
        }

        @WorkerThread
        override fun onError(sender: ContentModelRunner<*>, message: String?) {
        }
    }

    interface Listener {

        @WorkerThread
        fun onStart(runner: ContentModelRunner<*>)

        @WorkerThread
        fun onFinish(runner: ContentModelRunner<*>, isSucceeded: Boolean)

        @WorkerThread
        fun onError(runner: ContentModelRunner<*>, message: String?)
    }

    val listeners = CopyOnWriteArrayList<Listener>()
    val finishCallbacks = CopyOnWriteArrayList<Runnable>()
    val startCallbacks = CopyOnWriteArrayList<Runnable>()

    @Volatile
    var running = false
        private set

    private val modelObserver = object : ContentModel.Observer {
        override fun onStateChange(sender: ContentModel, state: ContentModel.State) {
            Logger.logProvider(this@ContentModelRunner, "OnStateChange($state)")
        }

        override fun onError(sender: ContentModel, message: String?) {
            Logger.logProvider(this@ContentModelRunner, "OnError($message)")

            for (listener in listeners) {
                listener.onError(this@ContentModelRunner, message)
            }
        }

        override fun onStart(sender: ContentModel) {
            running = true

            for (listener in listeners) {
                listener.onStart(this@ContentModelRunner)
            }

            for (callback in startCallbacks) {
                callback.run()
            }
        }

        override fun onFinish(sender: ContentModel, isSucceeded: Boolean) {
            Logger.logProvider(this@ContentModelRunner, "OnFinish($isSucceeded)")

            finishTask.run()
            running = false
        }
    }

    /**
     * Exceptions that escape execute, such as one thrown by a listener, are logged here instead of
     * reaching the caller or being held only inside the Future.
     */
    private val executeTask = Runnable {
        try {
            model.execute(context)
        } catch (e: InterruptedException) {
            Logger.logException(this@ContentModelRunner, e)
        } catch (e: Exception) {
            Logger.logException(this@ContentModelRunner, e)
        }
    }

    private val finishTask = Runnable {
        val isSucceeded = model.isSuccessful

        if (isSucceeded) {
            for (callback in finishCallbacks) {
                callback.run()
            }
        }

        for (listener in listeners) {
            listener.onFinish(this@ContentModelRunner, isSucceeded)
        }

        future = null
    }

    protected var future: Future<*>? = null

    init {
        model.addObserver(modelObserver)
    }

    open fun start(executor: ExecutorService?): Boolean {
        val future = this.future

        // A run still in progress makes start do nothing and return false, while a finished or
        // never-started run allows a new one.
        if (future != null && !future.isDone) {
            return false
        }

        if (executor != null) {
            this.future = executor.submit(executeTask)
        } else {
            // Without an executor the model runs on the calling thread, so start returns only
            // after the finish callbacks have run, and future stays null.
            executeTask.run()
        }

        return true
    }

    fun restoreModel(target: Bundle) {
        // Reset and enter Processing before restoring, then re-announce the restored state
        model.canceled = false
        model.lastErrorMessage = null
        // Processing is set before restoring so that the final setState replays the restored state
        // to observers: a restored Error brings onError with the saved message, and a restored
        // Finished brings onFinish and so the finish callbacks.
        model.setState(ContentModel.State.Processing, null)

        synchronized(model) {
            model.restoreState(target)
        }

        model.setState(model.state, model.lastErrorMessage)
        model.extraObservers.clear()
    }

    fun saveModel(target: Bundle) {
        synchronized(model) {
            model.saveState(target)
        }
    }
}
