/*
 * Keeps the SDK's thread pools: one pool for each ExecutorType, stored at that type's ordinal,
 * plus a separate general pool in executor. Callers reach the pools through the static instance
 * and the executors array, as SendActivity does when it lists files on the ContentProvider pool.
 * shutdownExecutor stops a pool in two timed stages.
 */
package com.lanlazo.sdk.transfer

import android.content.Context
import com.lanlazo.sdk.transfer.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ExecutorManager(context: Context) {
    companion object {
        @JvmField
        var instance: ExecutorManager? = null
    }

    @JvmField
    val executors = arrayOfNulls<ExecutorService>(ExecutorType.values().size)
    var executor: ExecutorService

    init {
        // A five-thread pool that is not stored in any ExecutorType slot.
        executor = Executors.newFixedThreadPool(5)
        executors[ExecutorType.ContentProvider.ordinal] = Executors.newFixedThreadPool(5)
        executors[ExecutorType.Command.ordinal] = Executors.newFixedThreadPool(5)

        executors[ExecutorType.CommandManager.ordinal] =
            Executors.newFixedThreadPool(5)

        // Every type without a pool gets a single-thread executor
        for (i in executors.indices) {
            // Slots filled above are kept. The Database slot, for example, is still null here, so
            // it gets a single-thread executor and its tasks run one at a time in the order they
            // were submitted.
            executors[i] = executors[i] ?: Executors.newSingleThreadExecutor()
        }
    }

    /**
     * Blocks the caller for up to about one second: 500 ms for queued tasks to finish after
     * shutdown, then another 500 ms after shutdownNow interrupts running ones. A null argument
     * throws NullPointerException at the !!.
     */
    fun shutdownExecutor(executor: ExecutorService?) {
        executor!!.shutdown()
        try {
            if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow()
                // Wait a while for tasks to respond to being cancelled
                if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    Logger.log(
                        this,
                        Logger.Category.Executor,
                        "Pool did not terminate"
                    )
                }
            }
        } catch (ie: InterruptedException) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow()
            // Preserve interrupt status
            Thread.currentThread().interrupt()
        }
    }

    enum class ExecutorType {
        ContentProvider,
        Command,
        QueryDeviceInfo,
        Database,
        CommandManager,
        PushListener,
        Indexer
    }
}
