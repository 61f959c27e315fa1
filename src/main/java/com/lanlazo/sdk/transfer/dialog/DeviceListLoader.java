package com.lanlazo.sdk.transfer.dialog;

import android.view.View;

import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.model2.ItemProvider;
import com.lanlazo.sdk.transfer.model2.TransferListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Background task that merges queued items, received keys and transfer histories into one list,
 * newest first, then hands it to the UI thread.
 */
public class DeviceListLoader implements Runnable {
    public final ActivityActivity activity;
    public final ItemProvider transfer;
    public DeviceListLoader(ActivityActivity activity, ItemProvider transfer) {
        this.activity = activity;
        this.transfer = transfer;
    }

    @Override
    public void run() {
        List<ActivityActivity.ListItem> pendingList;
        synchronized (activity) {      // Move list items from 'pendingItems'.
            // Taking the list and nulling the field under the same lock makes this thread the
            // list's only owner, so it is changed below without the lock.
            if (activity.pendingItems == null) {
                pendingList = new ArrayList<>();
            } else {
                pendingList = activity.pendingItems;
                activity.pendingItems = null;
            }
        }

        // Add Received keys
        for (int i = 0, count = transfer.model.receivedKeys != null ? transfer.model.receivedKeys.size() : 0; i < count; i++) {
            TransferListModel model = transfer.model;
            ReceivedKeysTable.ReceivedKey receivedKeys = null;
            // The size is re-checked each pass in case the list shrank; the loop stops at the
            // first missing or null key, skipping any after it.
            if (model.receivedKeys != null && model.receivedKeys.size() > i)
                receivedKeys = model.receivedKeys.get(i);
            if (receivedKeys == null)
                break;
            pendingList.add(activity.new ReceivedKeyItem(receivedKeys));
        }
        // Add Transfer histories
        for (int i = 0, size = transfer.model.transfers != null ? transfer.model.transfers.size() : 0; i < size; i++) {
            TransferHistoryTable.TransferHistory th = transfer.getItem(i);
            // A missing history or summary ends the loop; later entries are not added.
            if (th == null) break;
            TransferListModel.TransferSummary ts = transfer.getSubItem(i);
            if (ts == null) break;
            pendingList.add(activity.new HistoryItem(th, ts));
        }
        // Sort list items by timestamp.
        Collections.sort(pendingList, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                ActivityActivity.ListItem li1 = (ActivityActivity.ListItem) obj1;
                ActivityActivity.ListItem li2 = (ActivityActivity.ListItem) obj2;

                long timestamp1 = li1.getTimestamp();
                long timestamp2 = li2.getTimestamp();

                // Reversed order sorts newest first: timestamps 5, 9, 7 become 9, 7, 5. Comparing
                // instead of subtracting avoids overflow when the long difference is cast to int.
                if (timestamp1 < timestamp2)
                    return 1;
                else if (timestamp1 > timestamp2)
                    return -1;
                else
                    return 0;
            }
        });

        // Post the result to UI thread.
        final List<ActivityActivity.ListItem> finalList = pendingList;
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Items are appended to what is already shown, and the combined list is not
                // re-sorted.
                activity.items.addAll(finalList);
                activity.adapter.notifyDataSetChanged();

                activity.progressView.setVisibility(View.GONE);
                // The empty view is only ever shown here, never hidden.
                if (activity.items.isEmpty()) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
