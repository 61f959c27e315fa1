/*
 * Runs a TransferListModel through ContentModelRunner and gives positional access to its transfers
 * and summaries lists.
 */
package com.lanlazo.sdk.transfer.model2;

import android.content.Context;

import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.model3.ContentModelRunner;

public class TransferListProvider extends ContentModelRunner<TransferListModel> {
    public TransferListProvider(Context context) {
        super(context, new TransferListModel());
    }

    /**
     * Returns null instead of throwing when the list is null or pos is at or past its end. pos
     * must not be negative. getSubItem follows the same rule for summaries.
     */
    public TransferHistoryTable.TransferHistory getItem(int pos) {
        return (model.transfers != null && model.transfers.size() > pos) ? model.transfers.get(pos) : null;
    }

    public TransferListModel.TransferSummary getSubItem(int pos) {
        return (model.summaries != null && model.summaries.size() > pos) ? model.summaries.get(pos) : null;
    }
}
