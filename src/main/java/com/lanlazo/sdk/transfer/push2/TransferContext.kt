/*
 * A single process-wide context that builds and owns the SDK's transfer manager, session manager,
 * device cache and notification manager. init creates it once, stores it and then attaches every
 * registered component. Components such as DeviceCache can therefore reach the others through
 * getInstance during onAttach. Nested classes adapt database rows to the public SendAnywhere
 * interfaces. SettingsImpl holds user settings, and some of its setters trigger work in the
 * managers.
 */
package com.lanlazo.sdk.transfer.push2

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.lanlazo.paprika.transfer.local.DeviceInfo
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable
import com.lanlazo.sdk.transfer.database.TransferHistoryTable
import com.lanlazo.sdk.transfer.manager.SdkNotificationManager
import com.lanlazo.sdk.transfer.manager.SdkTransferManager
import com.lanlazo.sdk.transfer.model.TransferState
import com.lanlazo.sdk.transfer.push.lifecycle.LifecycleComponentGroup
import java.io.File
import java.util.regex.Pattern

class TransferContext(context: Context) : ContextWrapper(context)
{
	/**
	 * Most properties are plain storage. deviceToken and profileName schedule a device update.
	 * theme and trustedDevicesOption are stored on the outer context.
	 */
	inner class SettingsImpl : SendAnywhere.Settings
	{
		override var downloadDir: File? = null

		override var duplicateFileOption: SendAnywhere.DuplicateFileOption = SendAnywhere.DuplicateFileOption.RENAME

		override var filePattern: Pattern? = null

		override var notificationLargeIcon: Bitmap? = null

		override var notificationSmallIcon: Int? = null

		override var deviceToken: String? = null
			set(value) {
				field = value
				// Removing before posting keeps at most one pending copy of updateDeviceTask, so
				// several quick changes trigger a single run.
				transferManager.mainHandler.removeCallbacks(transferManager.updateDeviceTask)
				transferManager.mainHandler.post(transferManager.updateDeviceTask)
			}

		// Coalesced the same way as deviceToken: a pending update is dropped before a new one is
		// posted.
		override var profileName: String? = null
			set(value) {
				field = value
				transferManager.mainHandler.removeCallbacks(transferManager.updateDeviceTask)
				transferManager.mainHandler.post(transferManager.updateDeviceTask)
			}

		override var transferTimeout: Long = 0

		override var theme: SendAnywhere.Theme
			get() = this@TransferContext.theme
			set(value) {
				this@TransferContext.theme = value
			}

		override var trustedDevicesOption: SendAnywhere.TrustedDevicesOption
			get() = this@TransferContext.trustedDevicesOption
			set(value) {
				this@TransferContext.trustedDevicesOption = value
				// Only OFF starts TrustedDevicesResetTask on the session executor; ASK and other
				// values leave stored trust flags unchanged.
				if (value == SendAnywhere.TrustedDevicesOption.OFF)
				{
					sessionManager.executor.execute(TrustedDevicesResetTask(sessionManager, sessionManager.recentDevices))
				}
			}

		// Derived from transferManager.historyOptions, so it always matches the last
		// setRecordTransferHistory call or any direct change to that set.
		override val recordHistory: Boolean
			get() = transferManager.historyOptions.contains(SdkTransferManager.HistoryOption.RECORD_TRANSFER_HISTORY)

		override fun setRecordTransferHistory(recordHistory: Boolean) {
			if (recordHistory)
			{
				transferManager.historyOptions.add(SdkTransferManager.HistoryOption.RECORD_TRANSFER_HISTORY)
			}
			else
			{
				transferManager.historyOptions.remove(SdkTransferManager.HistoryOption.RECORD_TRANSFER_HISTORY)
			}
		}
	}

	class TransferHistoryItem(history: TransferHistoryTable.TransferHistory, override val size: Long, override val fileCount: Int) : SendAnywhere.TransferHistory
	{
		override val id: String = history.transferId
		override val link: String? = history.link
		override val peerDeviceId: String? = history.peerDeviceId
		override val expireAt: Long = history.expireTime
		override val key: String = history.key
		// The first matching branch wins, so UPLOAD_TO_SERVER yields SHARE whatever isSending
		// returns for it.
		override val type: SendAnywhere.TransferType = when {
			history.mode == TransferState.UPLOAD_TO_SERVER -> SendAnywhere.TransferType.SHARE
			history.mode.isSending() -> SendAnywhere.TransferType.SEND
			else -> SendAnywhere.TransferType.RECEIVE
		}

		// "FINISHED_SUCCESS" with fileCount 3 gives SUCCEEDED, and with fileCount 0 gives SKIPPED.
		// Any state string other than the two listed, including an unknown one, maps to FAILED.
		override val state: SendAnywhere.TransferState = when (history.state)
		{
			"FINISHED_SUCCESS" -> if (fileCount > 0) SendAnywhere.TransferState.SUCCEEDED else SendAnywhere.TransferState.SKIPPED
			"FINISHED_CANCEL" -> SendAnywhere.TransferState.CANCELLED
			else -> SendAnywhere.TransferState.FAILED
		}
		override val startTime: Long = history.startTime
		override val finishedTime: Long = history.finishTime
	}

	class ReceivedNotificationItem(key: ReceivedKeysTable.ReceivedKey) : SendAnywhere.ReceivedNotification
	{
		override val id: Long = key.rowId
		override val fileCount: Int = key.fileCount
		override val size: Long = key.fileSize
		// The stored value is multiplied by 1000, so 1,700 becomes 1,700,000; exireAt is scaled
		// the same way.
		override val sendAt: Long = key.sentAt * 1000L
		override val exireAt: Long = key.expireAt * 1000L
		override val deviceId: String? = key.deviceId
		override val deviceName: String? = key.deviceName
		override val profileName: String? = key.profileName
	}

	class DeviceItem(device: RecentDeviceTable.Device) : SendAnywhere.DeviceInfo
	{
		override val id: String? = device.deviceId
		override val deviceName: String? = device.deviceName
		override val profileName: String? = device.profileName
		override val isTrusted: Boolean = device.isTrusted
	}

	companion object
	{
		@JvmField
		internal var instance: TransferContext? = null

		internal fun getInstance(): TransferContext?
		{
			return instance
		}

		@JvmStatic
		fun init(context: Context)
		{
			// Only the first call creates the context; later calls, even with a different Context,
			// change nothing.
			if (instance == null)
			{
				instance = TransferContext(context)
				instance?.let {
					try {
						// A missing package is printed, and attaching still goes ahead.
						val packageInfo = it.packageManager?.getPackageInfo(it.packageName, 0)
						if (packageInfo != null) {
							DeviceInfo.version = packageInfo.versionName
						}
					} catch (e: PackageManager.NameNotFoundException) {
						e.printStackTrace()
					}

					// Attaching happens after instance is assigned, because DeviceCache.onAttach
					// reads it through getInstance and throws when it is null.
					it.components.attach(it)
				}
			}
		}
	}

	internal val components = LifecycleComponentGroup()

	@JvmField
	internal val sessionManager: TransferSessionManager
	@JvmField
	internal val deviceCache: DeviceCache
	internal lateinit var notificationManager: SdkNotificationManager
	private var theme: SendAnywhere.Theme = SendAnywhere.Theme.DEFAULT
	private var trustedDevicesOption: SendAnywhere.TrustedDevicesOption = SendAnywhere.TrustedDevicesOption.ASK
	internal var settings: SendAnywhere.Settings = SettingsImpl()
	@JvmField
	var transferManager: SdkTransferManager

	/**
	 * DEFAULT and DARK have their own styles. Any other theme falls back to SdkTheme.
	 */
	override fun getThemeResId() : Int {
		return when (theme) {
			SendAnywhere.Theme.DEFAULT -> R.style.SdkTheme_NoActionBar
			SendAnywhere.Theme.DARK -> R.style.SdkTheme_NoActionBar_Dark
			else -> null
		} ?: R.style.SdkTheme
	}

	/**
	 * transferManager is built first because the device cache is handed its options. The
	 * components are registered here but only attached later, by init.
	 */
	init
	{
		transferManager = SdkTransferManager()
		// Device history recording is turned on for every context, independent of the
		// transfer-history setting.
		transferManager.addHistoryOption(SdkTransferManager.HistoryOption.RECORD_DEVICE_HISTORY)
		sessionManager = TransferSessionManager()
		deviceCache = DeviceCache().apply {
			// Passes the options object current at this point; the cache keeps that reference.
			setOption(transferManager.options)
		}

		notificationManager = SdkNotificationManager()

		components.addComponent(transferManager)
		components.addComponent(sessionManager)
		components.addComponent(deviceCache)
		components.addComponent(notificationManager)
	}
}
