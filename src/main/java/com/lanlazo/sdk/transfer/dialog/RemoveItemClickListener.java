/*
 * Confirm handler that removes one row. It drops the entry at the stored position from the
 * activity's items and tells the adapter about the removal. It then deletes the backing data
 * chosen by the item's type.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.DialogInterface;

import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.push2.TransferContext;

public class RemoveItemClickListener implements DialogInterface.OnClickListener {
    public final ActivityActivity.CardViewHolder holder;
    /**
     * The index into holder.activity.items taken when the listener was built; the list removal
     * uses it, while item alone decides what is deleted from storage.
     */
    public final int position;
    public final ActivityActivity.ListItem item;
    public RemoveItemClickListener(ActivityActivity.CardViewHolder holder, int position, ActivityActivity.ListItem item) {
        this.holder = holder;
        this.position = position;
        this.item = item;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.activity.items.remove(position);
        holder.activity.adapter.notifyItemRemoved(position);
        // SEND and RECEIVE delete the transfer row; SHARED_LINK also deletes the key by its key
        // code; RECEIVED_KEY deletes the received-key row by rowId. Any other type only leaves the
        // screen.
        switch (item.getType()) {
            case SEND:
            case RECEIVE:
                TransferContext.instance.sessionManager.dbStore.deleteTransfer(item.getTransferId());
                break;
            case SHARED_LINK:
                TransferContext.instance.sessionManager.dbStore.deleteTransfer(item.getTransferId());
                TransferContext.instance.transferManager.deleteKey(item.getKeyCode());
                break;
            case RECEIVED_KEY:
                TransferContext.instance.sessionManager.getReceivedKeys().deleteById(item.getReceivedKey().rowId);
                break;
            default:
                break;
        }
    }
}
