/*
 * Finishes the file load on the main thread. It clears the dialog's fileUris and stops if the
 * dialog was cancelled or is no longer showing. Otherwise it cancels with a toast when there are
 * no files or the total is too large, or else starts a direct send in dialog UI mode with the
 * dialog's SenderCallback.
 */
package com.lanlazo.sdk.transfer.progressdialog;

import android.widget.Toast;

import com.lanlazo.paprika.transfer.UploadTask;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.push2.TransferContext;

import java.util.List;

public class UploadStarter implements Runnable {
    public final List<UploadTask.FileInfo> infos;
    public final SendKeyDialog.FileLoader loader;

    public UploadStarter(SendKeyDialog.FileLoader loader, List<UploadTask.FileInfo> infos) {
        this.loader = loader;
        this.infos = infos;
    }

    @Override
    public void run() {
        this.loader.owner.fileUris = null;
        // A dialog cancelled while the files were loading starts nothing; cancel() dismisses at
        // once and sets the flag through release() just after.
        if (this.loader.owner.cancelled.get() || !this.loader.owner.isShowing()) return;
        // Null means no URIs were given; empty means none passed isValid.
        if (this.infos == null || this.infos.isEmpty()) {
            Toast.makeText(this.loader.owner.getContext(), R.string.sdk_send_action_failed, Toast.LENGTH_LONG).show();
            this.loader.owner.cancel();
        } else {
            this.loader.owner.fileInfos = this.infos;
            long total = 0;
            for (UploadTask.FileInfo info : loader.owner.fileInfos) {
                total += info.getLength();
            }
            // Uploads are limited to 20 GiB in total
            if (total > 20 * 1024 * 1024 * 1024L) {
                Toast.makeText(this.loader.owner.getContext(), R.string.sdk_file_max, Toast.LENGTH_LONG).show();
                this.loader.owner.cancel();
            } else {
                TransferContext.instance.transferManager.sendDirect(this.loader.owner.fileInfos, this.loader.owner.new SenderCallback(), SdkTransferManager.UiMode.UI_MODE_DIALOG);
            }
        }
    }
}
