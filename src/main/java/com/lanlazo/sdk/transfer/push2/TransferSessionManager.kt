package com.lanlazo.sdk.transfer.push2

import android.os.Handler
import android.os.Looper
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.database.HistoryDatabase
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.progress.TransferProgress
import com.lanlazo.sdk.transfer.push.lifecycle.LifecycleComponent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * The session and database manager: owns the history database, runs its tasks one at a time on
 * the Database executor and tells its listeners on the main thread when a transfer was recorded.
 */
class TransferSessionManager : LifecycleComponent() {
    interface Listener {
        fun onTransferRecorded(transfer: TransferProgress)
    }

    internal lateinit var dbStore: HistoryDatabase
    val mainHandler = Handler(Looper.getMainLooper())
    val listeners = CopyOnWriteArrayList<Listener>()

    val executor: ExecutorService
        get() = ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.Database.ordinal]!!

    val recentDevices: RecentDeviceTable
        get() = dbStore.getTable(HistoryDatabase.HistoryTable.RecentDevices)

    val receivedKeys: ReceivedKeysTable
        get() = dbStore.getTable(HistoryDatabase.HistoryTable.ReceivedKeys)

    override fun onAttach() {
        dbStore = HistoryDatabase(context, "sdk_transfer_history.db")
    }
}
