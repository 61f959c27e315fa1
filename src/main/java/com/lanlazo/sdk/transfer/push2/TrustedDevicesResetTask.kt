/*
 * Clears the trusted flag by handing ContentValues with is_trusted set to false to a
 * TrustedDeviceUpdater over the recent-devices table.
 */
package com.lanlazo.sdk.transfer.push2

import android.content.ContentValues
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable.Properties as Column
import com.lanlazo.sdk.transfer.database.TrustedDeviceUpdater

internal class TrustedDevicesResetTask(sessionManager: TransferSessionManager, private val recentDevices: RecentDeviceTable) : Runnable
{
	override fun run() {
		val values = ContentValues()
		values.put(Column.is_trusted.name, false)
		TrustedDeviceUpdater(recentDevices).invoke(values)
	}
}
