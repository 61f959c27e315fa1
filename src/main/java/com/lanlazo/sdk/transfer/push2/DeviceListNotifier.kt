/*
 * When a content-model run finishes, wraps each recent device from the provider in a DeviceItem
 * and posts the list to the listener on the handler's thread. A failed run delivers an empty list.
 */
package com.lanlazo.sdk.transfer.push2

import android.os.Handler
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.model2.DeviceListProvider
import com.lanlazo.sdk.transfer.model3.ContentModelRunner
import java.util.LinkedList

internal class DeviceListNotifier(transferContext: TransferContext, private val deviceSource: DeviceListProvider, private val handler: Handler, private val listener: SendAnywhere.DeviceListListener) : ContentModelRunner.EmptyListener()
{
	override fun onFinish(sender: ContentModelRunner<*>, success: Boolean)
	{
		val deviceInfos = LinkedList<TransferContext.DeviceItem>()
		if (success)
		{
			for(device in deviceSource.model.recentDevices)
				deviceInfos.add(TransferContext.DeviceItem(device))
		}

		handler.post {
			listener.onGetDeviceList(deviceInfos)
		}
	}
}
