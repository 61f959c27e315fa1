/*
 * Builds the newest-first list of received-key and transfer-history rows for ActivityActivity and
 * hands it to the activity's UI handler. run first takes any items already parked in
 * activity.pendingItems under the activity's monitor. It then appends one entry per received key
 * and one per transfer history paired with its summary from the provider, and sorts the whole list
 * by timestamp. Finally it posts a runnable that appends the list to activity.items, refreshes the
 * adapter and replaces the progress view. Code that writes pendingItems must lock on the activity
 * too, or the hand-off here is not atomic.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.view.View;

import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.model2.TransferListProvider;
import com.lanlazo.sdk.transfer.model2.TransferListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityListLoader implements Runnable {
    public final ActivityActivity activity;
    public final TransferListProvider provider;
    public ActivityListLoader(ActivityActivity activity, TransferListProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void run() {
        List<ActivityActivity.ListItem> pendingList;
        // Setting the field to null inside the lock makes this run the only holder of that list,
        // so later parked items go into a new list rather than into the one being sorted here.
        synchronized (activity) {      // Move list items from 'pendingItems'.
            if (activity.pendingItems == null) {
                pendingList = new ArrayList<>();
            } else {
                pendingList = activity.pendingItems;
                activity.pendingItems = null;
            }
        }

        // Add Received keys
        for (int i = 0, count = provider.model.receivedKeys != null ? provider.model.receivedKeys.size() : 0; i < count; i++) {
            TransferListModel model = provider.model;
            ReceivedKeysTable.ReceivedKey receivedKey = null;
            if (model.receivedKeys != null && model.receivedKeys.size() > i)
                receivedKey = model.receivedKeys.get(i);
            if (receivedKey == null)
                break;
            pendingList.add(activity.new ReceivedKeyItem(receivedKey));
        }
        // Add Transfer histories
        for (int i = 0, size = provider.model.transfers != null ? provider.model.transfers.size() : 0; i < size; i++) {
            TransferHistoryTable.TransferHistory history = provider.getItem(i);
            if (history == null) break;
            TransferListModel.TransferSummary summary = provider.getSubItem(i);
            if (summary == null) break;
            pendingList.add(activity.new HistoryItem(history, summary));
        }
        // Sort list items by timestamp.
        Collections.sort(pendingList, new Comparator<ActivityActivity.ListItem>() {
            public int compare(ActivityActivity.ListItem item1, ActivityActivity.ListItem item2) {
                long timestamp1 = item1.getTimestamp();
                long timestamp2 = item2.getTimestamp();

                if (timestamp1 < timestamp2)
                    return 1;
                else if (timestamp1 > timestamp2)
                    return -1;
                else
                    return 0;
            }
        });

        // Post the result to UI thread.
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loaded rows are appended after whatever items already holds; nothing is
                // cleared first.
                activity.items.addAll(pendingList);
                activity.adapter.notifyDataSetChanged();

                activity.progressView.setVisibility(View.GONE);
                // The empty view is only ever shown here, never hidden, so when items is non-empty
                // it keeps its previous visibility.
                if (activity.items.isEmpty()) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
