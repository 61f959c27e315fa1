package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;

import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.push2.TransferContext;

/**
 * Removes the row at position from the list and adapter, then deletes the record behind it.
 */
public class RemoveItemClickListener implements DialogInterface.OnClickListener {
    public final ActivityActivity.CardViewHolder adapter;
    public final int position;
    public final ActivityActivity.ListItem item;
    public RemoveItemClickListener(ActivityActivity.CardViewHolder adapter, int position, ActivityActivity.ListItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // position must still point at item; if the list has shifted since the dialog opened,
        // another row leaves the screen while item's record is deleted.
        adapter.activity.items.remove(position);
        adapter.activity.adapter.notifyItemRemoved(position);
        // Branches on the ordinal, so reordering the type's constants changes which deletion runs.
        switch (item.getType().ordinal()) {
            case 0:
            case 1:
                TransferContext.instance.sessionManager.dbStore.deleteTransfer(item.getMessage());
                break;
            case 2:
                TransferContext.instance.sessionManager.dbStore.deleteTransfer(item.getMessage());
                TransferContext.instance.transferManager.deleteKey(item.getKeyCode());
                break;
            case 3:
                TransferContext.instance.sessionManager.getReceivedKeys().deleteById(item.getReceivedKey().rowId);
                break;
            default:
                break;
        }
    }
}
