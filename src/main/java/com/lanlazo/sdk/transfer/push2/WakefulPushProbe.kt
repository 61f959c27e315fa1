/*
 * Watches a push listener task through ProbeTaskListener while holding a reference-counted partial
 * wake lock. Category 110 notifications store a key string or rebroadcast a device's registration
 * state through LocalBroadcastManager. A category 1 notification marks the task finished and
 * clears probeTask under a lock on the probe. It then starts a QueryPushKeyCommand with the stored
 * key, or releases the wake lock when no key was stored.
 */
package com.lanlazo.sdk.transfer.push2

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanlazo.paprika.transfer.AuthBaseTask
import com.lanlazo.paprika.transfer.BaseTask
import com.lanlazo.paprika.transfer.PushListenerTask
import com.lanlazo.paprika.transfer.QueryPushKeyTask
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.request.PutKeyStringLambda
import com.lanlazo.sdk.transfer.request.QueryPushKeyCommand
import com.lanlazo.sdk.transfer.request.base.Command

internal open class WakefulPushProbe(private var context: Context, private var option: AuthBaseTask.IOption?) {
    private val wakeLock: PowerManager.WakeLock =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "notification"
        ).apply {
            // With reference counting, each acquire needs its own release before the lock is let
            // go.
            setReferenceCounted(true)
        }
    private var probeTask: PushListenerTask? = null
    var keyListener: KeyInfoListener? = null

    inner class ProbeTaskListener : BaseTask.OnTaskListener {
        private var key: String? = null
        /**
         * Only the category and code pairs tested below have an effect; other values are ignored.
         */
        override fun onNotify(category: Int, code: Int, data: Any?) {
            if (category == 110) {
                if (code == 28161 || code == 28164) {
                    try {
                        // A null payload clears key; a non-String payload throws
                        // ClassCastException, which is printed and leaves key unchanged.
                        key = data as String?
                    } catch (e: ClassCastException) {
                        e.printStackTrace()
                    }

                } else if (code == 28165) {
                    // no-op
                } else if (code == 28166) {
                    try {
                        (data as PushListenerTask.MyDeviceInfo?)?.let {
                            val intent = Intent("PushServerProbeDaemon.ACTION_MYDEVICE_STATE_CHANGED").apply {
                                putExtra("PushServerProbeDaemon.EXTRA_DEVICE_ID", it.id)
                                putExtra("PushServerProbeDaemon.EXTRA_MYDEVICE_REGISTERED", it.isRegistered)
                            }
                            val broadcastManager = LocalBroadcastManager.getInstance(context)
                            broadcastManager.sendBroadcast(intent)
                        }
                    } catch (e: ClassCastException) {
                        e.printStackTrace()
                    }

                }
            } else if (category == 2) {
                if (code == 515) {
                    Log.e("WakefulPushServerProbe", "NETWORK ERROR OCCURS. SHOULD RESTART AS SOON AS THE NETWORK IS AVAILABLE.")
                }
            } else if (category == 1) {
                if (code == 257) {
                    Log.e("WakefulPushServerProbe", "FINISHED SUCCESS")
                } else if (code == 259) {
                    Log.e("WakefulPushServerProbe", "FINISHED ERROR")
                } else if (code == 258) {
                    Log.e("WakefulPushServerProbe", "FINISHED CANCEL")
                }
                // Locking the outer instance serializes this block with any other code
                // synchronized on the same probe.
                synchronized(this@WakefulPushProbe) {
                    probeTask = null
                    val keyString = key
                    if (!TextUtils.isEmpty(keyString)) {
                        val config = TransferConfig(context, ProbeSession(), SdkContext.getInstance().databaseManager.privateSession, option)
                        // The stored key is the command's input, and the probe's option is applied
                        // only when it is non-null.
                        val command = QueryPushKeyCommand()
                        command.configure(PutKeyStringLambda(keyString!!))
                        val commandOption = config.option
                        if (commandOption != null) {
                            command.setOption(commandOption)
                        }
                        command.addObserver(PushKeyQueryHandler(config, command))

                        try {
                            // Runs on executor slot 5; a BusyException or ReuseException is
                            // printed and swallowed, and the block ends there.
                            command.start(config.context, ExecutorManager.executors[5])
                        } catch (e: Command.BusyException) {
                            e.printStackTrace()
                        } catch (e: Command.ReuseException) {
                            e.printStackTrace()
                        }

                    } else if (wakeLock!!.isHeld) {
                        wakeLock.release()
                    }
                }
            }
        }
    }

    /**
     * Empty ConfigBase subclass; a new instance is the session passed to each TransferConfig built
     * here.
     */
    inner class ProbeSession : ConfigBase() {

    }

    interface KeyInfoListener {
        fun onKeyInfo(info: QueryPushKeyTask.KeyInfo)
    }

}
