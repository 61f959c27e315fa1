/*
 * Shows a tappable list of devices, grouped under trusted, recent and nearby headers, and passes
 * the chosen device id to a listener. A DeviceListProvider is created in onCreate and restored
 * from saved state when there is any. It is started in onStart unless its model already succeeded,
 * and DeviceListLoader is registered as its finish callback. The loader builds a flat item list,
 * stores it in pendingDevices under the fragment's monitor and posts to the main thread, where
 * applyPendingDevices moves it into devices and refreshes the adapter. If that post arrives before
 * the view exists, the list stays pending until onResume applies it.
 */
package com.lanlazo.sdk.transfer.devicelist

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlazo.sdk.transfer.R
import com.lanlazo.sdk.transfer.SendAnywhere
import com.lanlazo.sdk.transfer.ExecutorManager
import com.lanlazo.sdk.transfer.model.DeviceType
import com.lanlazo.sdk.transfer.model2.DeviceListModel
import com.lanlazo.sdk.transfer.model2.DeviceListProvider
import com.lanlazo.sdk.transfer.model3.ContentModel
import com.lanlazo.sdk.transfer.push2.TransferContext

class DevicesFragment : Fragment() {
    /**
     * Called only for non-header rows, with the id of the DeviceItem that was tapped.
     */
    interface DeviceListListener {
        fun onDeviceSelected(id: String)
    }

    /**
     * The adapter uses isHeader to choose the view type, and the bind methods rely on it when they
     * cast. Header rows are never clickable.
     */
    interface DeviceListItem {
        val isHeader: Boolean
    }

    /**
     * One device row. Its id is what reaches onDeviceSelected, and name and profile are shown as
     * they are, so either may be null.
     */
    class DeviceItem(
        val id: String,
        val name: String?,
        val profile: String?,
        type: DeviceType
    ) : DeviceListItem {
        override val isHeader: Boolean
            get() = false
    }

    class HeaderItem(val title: String) : DeviceListItem {
        override val isHeader: Boolean
            get() = true
    }

    private inner class DeviceViewHolder(view: View) : DeviceViewHolderBase(view) {
        val deviceName: TextView = view.findViewById(R.id.textDevice)
        val profileName: TextView = view.findViewById(R.id.textProfile)

        init {
            view.findViewById<View>(R.id.container)
                .setOnClickListener { _ ->
                    val position = adapterPosition
                    // adapterPosition is NO_POSITION while the holder is detached or pending a
                    // layout after a data change, so such clicks are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        devices?.let { devices ->
                            if (position < devices.size) {
                                val item = devices[position]
                                if (!item.isHeader) {
                                    // Every non-header item built by DeviceListLoader is a
                                    // DeviceItem, so the cast holds for them.
                                    item as DeviceItem
                                    val id = item.id
                                    listener?.onDeviceSelected(id)
                                }
                            }
                        }
                    }
                }
        }

        override fun bind(position: Int) {
            // getItemViewType routed this position to a DeviceViewHolder, so the item is a
            // DeviceItem. devices is non-null because getItemCount was above zero.
            val item = devices!![position] as DeviceItem
            profileName.text = item.profile
            deviceName.text = item.name
        }
    }

    private inner class HeaderViewHolder(view: View) : DeviceViewHolderBase(view) {
        val headerText: TextView = view.findViewById(R.id.textHeader)

        override fun bind(position: Int) {
            val item = devices!![position] as HeaderItem
            headerText.text = item.title
        }
    }

    /**
     * A shared base lets one adapter hold both holder kinds. bind reads the item at the given
     * position from devices instead of being handed it.
     */
    private open inner class DeviceViewHolderBase(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(position: Int) {}
    }

    /**
     * DeviceListLoader posts through this handler to get back onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var listener: DeviceListListener? = null

    /**
     * The list the adapter shows. It is only replaced in applyPendingDevices, which runs on the
     * main thread.
     */
    private var devices: List<DeviceListItem>? = null
    /**
     * Written by the loader under the fragment's monitor and consumed and cleared by
     * applyPendingDevices. Null means nothing is waiting.
     */
    private var pendingDevices: List<DeviceListItem>? = null
    private val adapter: RecyclerView.Adapter<DeviceViewHolderBase> = object : RecyclerView.Adapter<DeviceViewHolderBase>() {
        override fun getItemViewType(position: Int): Int {
            // For example, [Header "Nearby", Device A] gives view types 0 and 1.
            return if (devices!![position].isHeader) {
                TYPE_HEADER
            } else {
                TYPE_DEVICE
            }
        }

        override fun getItemCount(): Int {
            return devices?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolderBase {
            return when (viewType) {
                TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.ts_header_devices, parent, false)
                    return HeaderViewHolder(view)
                }
                TYPE_DEVICE -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.ts_item_devices, parent, false)
                    return DeviceViewHolder(view)
                }
                else -> {
                    // Only the two constants from getItemViewType can reach here.
                    throw IllegalArgumentException()
                }
            }
        }

        override fun onBindViewHolder(holder: DeviceViewHolderBase, position: Int) {
            holder.bind(position)
        }
    }
    private lateinit var listProvider: DeviceListProvider
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var emptyView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        // The loader keeps a reference to this fragment, and it is registered before the provider
        // is started in onStart.
        listProvider = DeviceListProvider(context).also {
            it.finishCallbacks.addIfAbsent(DeviceListLoader(this))
        }
        // A restored model that already succeeded lets onStart skip reloading.
        if (savedInstanceState != null) {
            listProvider.restoreModel(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ts_fragment_send_to_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.container)
        recyclerView!!.layoutManager = LinearLayoutManager(requireContext())
        recyclerView!!.adapter = adapter

        progressBar = view.findViewById(R.id.progress)

        emptyView = view.findViewById(R.id.layoutNoItems)
    }

    override fun onStart() {
        super.onStart()
        // The extras ask for nearby devices and leave out the user's own devices. They are set
        // before start so this load uses them.
        if (!listProvider.model.isSuccessful) {
            listProvider.model.putExtra(DeviceListModel.MODEL_EXTRA_INCLUDE_MY_DEVICES, false)
            listProvider.model.putExtra(DeviceListModel.MODEL_EXTRA_INCLUDE_NEARBY_DEVICES, true)
            listProvider.start(ExecutorManager.instance!!.executors[ExecutorManager.ExecutorType.ContentProvider.ordinal])
        }
    }

    override fun onResume() {
        super.onResume()
        // The check is taken under the same lock as the loader's write, because pendingDevices is
        // set from the loader's thread.
        if (synchronized(this) { pendingDevices != null }) {
            applyPendingDevices()
        } else {
            // With nothing pending, only the visibility is refreshed, so the progress bar follows
            // the provider's current state.
            updateVisibility()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listProvider.saveModel(outState)
    }

    /**
     * Builds items from the model's recent and nearby devices, stores them as pendingDevices under
     * the fragment lock, then posts to the main thread to apply them. Header titles come from the
     * SDK's context, since the fragment may be detached by the time the provider finishes.
     */
    private class DeviceListLoader(private val fragment: DevicesFragment) : Runnable {
        private class DeviceListPoster(private val loader: DeviceListLoader) : Runnable {
            override fun run() {
                loader.fragment.applyPendingDevices()
            }
        }

        /**
         * Example: recent devices A (trusted, has push id), B (no push id) and C (untrusted, has
         * push id), plus nearby D (has push id), give Trusted, A, Recent, C, Nearby, D, and B is
         * dropped. If trustedDevicesOption is OFF, A is listed under Recent instead.
         */
        override fun run() {
            val items = ArrayList<DeviceListItem>()
            val recentItems = ArrayList<DeviceItem>()
            val trustedItems = ArrayList<DeviceItem>()
            fragment.listProvider.model.recentDevices?.let { recentDevices ->
                if (recentDevices.isNotEmpty()) {
                    for (device in recentDevices) {
                        val trustedDevices = TransferContext.instance!!.settings.trustedDevicesOption != SendAnywhere.TrustedDevicesOption.OFF
                        if (device.hasPushId) {
                            if (device.isTrusted && trustedDevices) {
                                trustedItems.add(DeviceItem(device.deviceId, device.deviceName, device.profileName, device.type))
                            } else {
                                recentItems.add(DeviceItem(device.deviceId, device.deviceName, device.profileName, device.type))
                            }
                        }
                    }

                    // A section's header is added only when that section has rows. The order is
                    // always trusted, then recent, then nearby.
                    if (trustedItems.isNotEmpty()) {
                        items.add(HeaderItem(TransferContext.instance!!.getString(R.string.title_trusted_devices)))
                        items.addAll(trustedItems)
                    }

                    if (recentItems.isNotEmpty()) {
                        items.add(HeaderItem(TransferContext.instance!!.getString(R.string.title_recent_devices)))
                        items.addAll(recentItems)
                    }
                }
            }

            fragment.listProvider.model.nearbyDevices?.let { nearbyDevices ->
                if (nearbyDevices.isNotEmpty()) {
                    // The header is added before rows are filtered by hasPushId, so it can appear
                    // with no rows under it when no nearby device has a push id.
                    items.add(HeaderItem(TransferContext.instance!!.getString(R.string.title_nearby_devices)))
                    val deviceCache = TransferContext.instance!!.deviceCache
                    for (device in nearbyDevices) {
                        if (device.hasPushId) {
                            items.add(DeviceItem(device.deviceId, device.deviceName, device.profileName, device.type))
                            // Each listed nearby device is cached by its id, and only when
                            // deviceLruCache exists.
                            deviceCache.deviceLruCache?.put(device.deviceId, device)
                        }
                    }
                }
            }

            // Synchronizing on the fragment uses the same monitor as the @Synchronized
            // applyPendingDevices and the check in onResume.
            synchronized(fragment) {
                fragment.pendingDevices = items
            }
            // The poster reaches the fragment through the loader, so the fragment is reached again
            // when the post runs.
            fragment.mainHandler.post(DeviceListPoster(this))
        }
    }

    @Synchronized
    private fun applyPendingDevices() {
        // Without a view the items stay pending, and onResume applies them once the view exists.
        if (recyclerView != null) {
            devices = pendingDevices
            adapter.notifyDataSetChanged()
            updateVisibility()
            // pendingDevices is cleared only after it has been applied, so a skipped call leaves
            // it in place for later.
            pendingDevices = null
        }
    }

    private fun updateVisibility() {
        // The list counts as loading while the provider runs or while its model is still
        // Processing. Either one shows only the progress bar.
        val isRunning = listProvider.running || listProvider.model.state == ContentModel.State.Processing
        if (isRunning) {
            progressBar!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.INVISIBLE
            emptyView!!.visibility = View.INVISIBLE
        } else {
            progressBar!!.visibility = View.INVISIBLE
            // A finished load with no items, or one whose items have not been applied yet, shows
            // the empty view.
            if (devices.isNullOrEmpty()) {
                recyclerView!!.visibility = View.INVISIBLE
                emptyView!!.visibility = View.VISIBLE
            } else {
                recyclerView!!.visibility = View.VISIBLE
                emptyView!!.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_DEVICE = 1
    }
}
