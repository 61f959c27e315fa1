/*
 * Keeps device records in a 500-entry in-memory LRU and fills misses in batches on a background
 * executor. getDevice answers a hit at once. A miss is queued with its callback, and fetchTask is
 * submitted. That run waits 200 ms and drains the queue. It sends one query for the distinct ids,
 * upserts each returned device into the recent-devices table and reads it back into the cache.
 * Each record goes to the callbacks list in High, Middle, Low order, and then every queued caller
 * is answered. onAttach must run before getDevice, because it creates the queue, the callback list
 * and the executor.
 */
package com.lanlazo.sdk.transfer.push2

import android.content.ContentValues
import android.util.LruCache
import android.util.Pair
import com.lanlazo.paprika.transfer.AuthBaseTask
import com.lanlazo.paprika.transfer.DeviceInfo
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable.Properties as Column
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.push.lifecycle.LifecycleComponent
import com.lanlazo.sdk.transfer.request.PutQueryFriendParamsLambda
import com.lanlazo.sdk.transfer.request.QueryFriendRequest
import com.lanlazo.sdk.transfer.log.Logger
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService

internal class DeviceCache: LifecycleComponent()
{
	/**
	 * Assigned in onAttach; its recentDevices table is where fetched devices and last-transfer
	 * values are written.
	 */
	private lateinit var sessionManager: TransferSessionManager

	/**
	 * When 500 entries are held, putting a new id evicts the least recently used one.
	 */
	@JvmField
	internal var deviceLruCache = LruCache<String, RecentDeviceTable.Device>(500)
	/**
	 * Taken from the QueryDeviceInfo slot of ExecutorManager in onAttach; it stays null until
	 * then.
	 */
	private var executor: ExecutorService? = null
	/**
	 * A concurrent queue, so getDevice can offer from any thread while fetchTask polls on the
	 * executor thread.
	 */
	private var pendingQueue: ConcurrentLinkedQueue<Pair<String, DeviceCacheCallback>>? = null

	/**
	 * Gives the order in which callbacks see a freshly fetched record: all High entries first,
	 * then Middle, then Low.
	 */
	enum class CallbackPriority { High, Middle, Low }
	private var callbacks: LinkedList<Pair<CallbackPriority, DeviceCacheCallback>>? = null
	private var option: AuthBaseTask.IOption? = null

	override fun onAttach()
	{
		// Fails with IllegalStateException when TransferContext has no instance yet.
		sessionManager = TransferContext.getInstance()?.sessionManager ?: throw IllegalStateException()

		callbacks = LinkedList<Pair<CallbackPriority, DeviceCacheCallback>>()
		pendingQueue = ConcurrentLinkedQueue<Pair<String, DeviceCacheCallback>>()
		executor = ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.QueryDeviceInfo.ordinal]
	}

	/**
	 * A non-null option is copied onto every QueryFriendRequest; null leaves the request's own
	 * options in place.
	 */
	internal fun setOption(option: AuthBaseTask.IOption?)
	{
		this.option = option
	}

	/**
	 * After a fetch, a caller gets onDeviceRecord when its id is cached and onDevice when no
	 * record came back.
	 */
	internal interface DeviceCacheCallback
	{
		fun onDevice(deviceId: String)
		fun onDeviceRecord(deviceId: String, device: RecentDeviceTable.Device?)
	}

	private val fetchTask = object : Runnable {
		override fun run() {
			// Every miss submits this task, so a run may find the queue already drained by an
			// earlier run and then does nothing.
			if (!pendingQueue!!.isEmpty())
			{
				try
				{
					// The pause lets misses that arrive within 200 ms join this batch; an
					// interrupt is printed and the run goes on.
					Thread.sleep(200)
				}
				catch (e: InterruptedException)
				{
					e.printStackTrace()
				}

				// Drained one by one, so an id queued meanwhile is either taken now or left for the
				// run its own getDevice scheduled.
				val ids = LinkedList<Pair<String, DeviceCacheCallback>>()
				while (true) ids.add(pendingQueue!!.poll() ?: break)

				// Two callers asking for the same id put that id in the request once, while both
				// keep their own entry in ids.
				val idsToFetch = HashSet<String>()
				for (i in 0 until ids.size)
				{
					idsToFetch.add(ids[i].first)
				}

				if (idsToFetch.count() > 0)
				{
					val request = QueryFriendRequest()
					option?.let { request.options = it }
					request.configure(PutQueryFriendParamsLambda(idsToFetch.toTypedArray(), null, false))
					try
					{
						// BusyException and ReuseException are only logged, and the run continues
						// with the hasError check.
						request.start<QueryFriendRequest>(context, null)
					}
					catch (e: TaskController.BusyException)
					{
						Logger.logException(this, e)
					}
					catch (e: TaskController.ReuseException)
					{
						Logger.logException(this, e)
					}

					if (!request.hasError)
					{
						// Task value holding the queried devices
						val deviceList = request.getTaskValue(256) as Array<DeviceInfo?>?

						if (deviceList != null)
						{
							for (item in deviceList)
							{
								// Null entries in the returned array are skipped.
								if (item == null) continue
								val device = ContentValues()
								device.put(Column.device_id.toString(), item.deviceId)
								device.put(Column.device_name.toString(), item.deviceName)
								device.put(Column.os_type.toString(), item.osType)
								device.put(Column.profile_name.toString(), item.profileName)
								device.put(Column.has_push_id.toString(), item.hasPushId())
								device.put(Column.modified_date.toString(), System.currentTimeMillis())
								sessionManager.recentDevices.upsertDevice(device)
								// Reading the row back after the upsert means the cache holds the
								// row as stored, not only the columns set above.
								val current = sessionManager.recentDevices.findByDeviceId(item.deviceId)
								deviceLruCache.put(item.deviceId, current)

								val id = item.deviceId
								current?.let {
									// The lock is held across all three passes, and each pass
									// scans the whole list, so entries of equal priority are
									// called in list order.
									synchronized(callbacks!!)
									{
										for (cb in callbacks!!)
										{
											if (cb.first == CallbackPriority.High)
											{
												cb.second.onDeviceRecord(id, current)
											}
										}
										for (cb in callbacks!!)
										{
											if (cb.first == CallbackPriority.Middle)
											{
												cb.second.onDeviceRecord(id, current)
											}
										}
										for (cb in callbacks!!)
										{
											if (cb.first == CallbackPriority.Low)
											{
												cb.second.onDeviceRecord(id, current)
											}
										}
									}
								}
							}
						}
					}
				}

				// Every queued caller is answered here, including those whose id was not returned
				// or whose request failed; they get onDevice.
				for (i in 0 until ids.size)
				{
					val item = ids[i]
					val current = deviceLruCache[item.first]
					// A caller that passed a null callback is skipped.
					item.second?.let {
						if (current != null)
						{
							it.onDeviceRecord(ids[i].first, current)
						}
						else
						{
							it.onDevice(ids[i].first)
						}
					}
				}
			}
		}
	}

	/**
	 * A null id is ignored with no callback.
	 */
	internal fun getDevice(id: String?, cb: DeviceCacheCallback?)
	{
		if (id != null)
		{
			val current = deviceLruCache[id]
			if (current == null)
			{
				pendingQueue!!.offer(Pair.create(id, cb))
				executor!!.execute(fetchTask)
			}
			else
			{
				// A cache hit is answered synchronously on the caller's thread; a null callback, as on
				// a miss, gets nothing.
				cb?.onDeviceRecord(id, current)
			}
		}
	}

	/**
	 * Does nothing for device ids present in RecentDeviceTable.devicesByConnection.
	 */
	fun saveLastTransfer(deviceId: String, transferId: String?, message: String?, time: Long)
	{
		if (!RecentDeviceTable.devicesByConnection.containsKey(deviceId))
		{
			val updater = ContentValues()
			updater.put(Column.device_id.toString(), deviceId)
			updater.put(Column.last_transfer_id.toString(), transferId)
			updater.put(Column.last_transfer_message.toString(), message)
			updater.put(Column.last_transfer_time.toString(), time)
			sessionManager.recentDevices.upsertDevice(updater)
			// A cached record takes the same values, so later lookups are not stale.
			deviceLruCache[deviceId]?.let {
				it.lastTransferId = transferId
				it.lastTransferMessage = message
				it.lastTransferTime = time
			}
		}
	}
}
