/*
 * Loads device lists for the model: recent devices from the local recent-device table and, when
 * extras allow it and no single device ID is requested, the user's own devices and nearby devices
 * from command tasks. doWork fills fresh local lists through the three load methods and swaps them
 * into the public fields at the end. Each device gets a tag naming the list it came from, and each
 * list is sorted. Only recentDevices is kept by saveState and restoreState.
 */
package com.lanlazo.sdk.transfer.model2

import android.content.Context
import android.os.Bundle
import com.lanlazo.paprika.transfer.DeviceInfo
import com.lanlazo.sdk.transfer.database.DeviceRowReader
import com.lanlazo.sdk.transfer.database.HistoryDatabase.HistoryTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable
import com.lanlazo.sdk.transfer.database.RecentDeviceTable.Device
import com.lanlazo.sdk.transfer.model.DeviceType
import com.lanlazo.sdk.transfer.model3.ContentModel
import com.lanlazo.sdk.transfer.progress.TaskController
import com.lanlazo.sdk.transfer.push2.TransferContext
import com.lanlazo.sdk.transfer.request.DeviceListCommand
import com.lanlazo.sdk.transfer.request.SearchNearbyCommand

class DeviceListModel : ContentModel() {

    var recentDevices = ArrayList<Device>()
    var nearbyDevices = ArrayList<Device>()
    var myDevices = ArrayList<Device>()

    /**
     * Read on each access, so it reflects the current extra; each load method copies it into a
     * local once.
     */
    private val isIncludeWeb: Boolean
        get() = getExtra(MODEL_EXTRA_INCLUDE_WEB, false)


    /**
     * Publishes myDevices, nearbyDevices and recentDevices; a list whose lookup is off stays empty.
     */
    override fun doWork(context: Context, code: Int) {
        var devicesToLoadMyDevices = ArrayList<Device>()
        var devicesToLoadNearbyDevices = ArrayList<Device>()
        var devicesToLoadRecentDevice = ArrayList<Device>()


        // A non-empty ID narrows the work to one recent device; null or empty means a full
        // listing.
        val deviceId = getExtra(MODEL_EXTRA_DEVICE_ID, null as String?)


        // Both remote lookups need no device ID and an explicit true extra, so with an ID set
        // myDevices and nearbyDevices stay empty even when their extras are true.
        var doLoadMyDevices = deviceId.isNullOrEmpty() && getExtra(MODEL_EXTRA_INCLUDE_MY_DEVICES, false)
        var doLoadNearbyDevices = deviceId.isNullOrEmpty() && getExtra(MODEL_EXTRA_INCLUDE_NEARBY_DEVICES, false)

        if (doLoadMyDevices) {
            loadMyDevices(context, devicesToLoadMyDevices)
        }

        // Recent devices are loaded in every case, filtered by deviceId when one is given.
        loadRecentDevices(devicesToLoadRecentDevice, deviceId)

        if (doLoadNearbyDevices) {
            loadNearbyDevices(context, devicesToLoadNearbyDevices)
        }



        // The fields are assigned only after all loads finish, so the previous lists stay visible
        // until then.
        this.myDevices = devicesToLoadMyDevices
        this.nearbyDevices = devicesToLoadNearbyDevices
        this.recentDevices = devicesToLoadRecentDevice
    }


    /**
     * Restores only recentDevices, and only if saveState wrote the key; a stored null becomes an
     * empty list.
     */
    override fun restoreState(target: Bundle) {
        super.restoreState(target)
        val key = makeKey(TAG)
        if (target.containsKey(key)) {
            this.recentDevices = target.getParcelableArrayList(key) ?: ArrayList()
        }
    }

    override fun saveState(target: Bundle) {
        super.saveState(target)
        // State is written only after a successful run, so a failed run saves nothing for this
        // key.
        if (isSuccessful) {
            target.putParcelableArrayList(makeKey(TAG), recentDevices)
        }
    }


    /**
     * Fills and returns the passed list: with deviceId, at most the one matching row; otherwise
     * every row read by DeviceRowReader. Hidden and link-type devices are dropped unless their
     * extras allow them.
     */
    private fun loadRecentDevices(list: MutableList<Device>, deviceId: String?): MutableList<Device> {
        val includeHiddenDevice = getExtra(MODEL_EXTRA_INCLUDE_HIDDEN, false)
        val isIncludeWeb = isIncludeWeb

        val sessionManager = TransferContext.getInstance()!!.sessionManager
        val devicesTable = sessionManager.dbStore.getTable<RecentDeviceTable>(HistoryTable.RecentDevices)

        if (!deviceId.isNullOrEmpty()) {
            val item = devicesTable.findByDeviceId(deviceId)
            if (item != null) {
                list.add(item)
            }
        } else {
            list.addAll(devicesTable.queryInto(ArrayList(), null, null, null, null, null, null, null, DeviceRowReader))
        }

        // Indices are collected in descending order so each removeAt leaves the remaining target
        // indices valid; removing 3 then 1 from five items keeps the items at 0, 2 and 4.
        val removeTargets = list.indices.reversed()
                .filter { (!includeHiddenDevice && list[it].isHidden) || (!isIncludeWeb && list[it].type.isLink()) }

        for (i in removeTargets) {
            list.removeAt(i)
        }

        for (record in list) {
            record.tag = TAG_RECENT_DEVICE
        }


        // Sorted newest first by lastTransferTime, so times 100 and 200 come out as 200, 100.
        if (list.size > 1) {
            list.sortWith(DeviceSortByRecent())
        }
        return list
    }

    /**
     * Runs SearchNearbyCommand and reads its result after start returns; on an error or a null
     * result the list is left as passed. Each kept DeviceInfo becomes a Device marked hasPushId
     * and tagged as nearby, and the list is sorted by displayName ascending.
     */
    private fun loadNearbyDevices(context: Context, list: MutableList<Device>): List<Device> {
        val task = SearchNearbyCommand()
        task.start<TaskController>(context, null)

        val isIncludeWeb = isIncludeWeb

        // 256 is the key of the task's result value
        if (!task.hasError && task.getTaskValue<Array<DeviceInfo>>(256) != null) {
            val devices = task.getTaskValue<Array<DeviceInfo>>(256)!!
            val deviceList = ArrayList<DeviceInfo>()
            for (device in devices) {
                if (isIncludeWeb || !DeviceType.parse(device.osType).isLink()) {
                    deviceList.add(device)
                }
            }

            for (device in deviceList) {
                var item: Device = Device(device.deviceId)
                item.deviceName = device.deviceName
                item.profileName = device.profileName
                item.type = DeviceType.parse(device.osType)
                item.hasPushId = true
                item.tag = TAG_NEARBY_DEVICE

                list.add(item)
            }
        }

        if (list.size > 1) {
            list.sortWith(DeviceSortByKeyAlt())
        }

        return list
    }

    /**
     * Same flow as loadNearbyDevices, but with DeviceListCommand and the my-device tag; the result
     * is fetched once, before the error check.
     */
    private fun loadMyDevices(context: Context, list: MutableList<Device>): List<Device> {
        val task = DeviceListCommand()
        task.start<TaskController>(context, null)

        val isIncludeWeb = isIncludeWeb

        // 256 is the key of the task's result value
        val devices = task.getTaskValue<Array<DeviceInfo>?>(256)

        if (!task.hasError && devices != null) {
            val deviceList = ArrayList<DeviceInfo>()
            for (device in devices) {
                if (isIncludeWeb || !DeviceType.parse(device.osType).isLink()) {
                    deviceList.add(device)
                }
            }

            for (device in deviceList) {
                var item: Device = Device(device.deviceId)
                item.deviceName = device.deviceName
                item.profileName = device.profileName
                item.type = DeviceType.parse(device.osType)
                item.hasPushId = true
                item.tag = TAG_MY_DEVICE

                list.add(item)
            }
        }

        if (list.size > 1) {
            list.sortWith(DeviceSortByKey())
        }

        return list
    }


    class DeviceSortByRecent<T : Device> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            // The arguments are swapped, which gives descending order.
            return compareValues(rhs.lastTransferTime, lhs.lastTransferTime)
        }
    }

    class DeviceSortByKey<T : Device> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            return compareValues(lhs.displayName, rhs.displayName)
        }
    }

    class DeviceSortByKeyAlt<T : Device> : Comparator<T> {
        override fun compare(lhs: T, rhs: T): Int {
            return compareValues(lhs.displayName, rhs.displayName)
        }
    }

    companion object {

        val TAG = DeviceListModel::class.java.simpleName

        val MODEL_EXTRA_DEVICE_ID = "device_id"
        val MODEL_EXTRA_INCLUDE_WEB = "include_web"
        val MODEL_EXTRA_INCLUDE_MY_DEVICES = "include_my_devices"
        val MODEL_EXTRA_INCLUDE_NEARBY_DEVICES = "include_nearby_devices"
        val MODEL_EXTRA_INCLUDE_HIDDEN = "include_hidden"

        /**
         * Stored in Device.tag to show which list a device was loaded into.
         */
        val TAG_RECENT_DEVICE: Any = 1
        val TAG_NEARBY_DEVICE: Any = 2
        val TAG_MY_DEVICE: Any = 3

    }
}
