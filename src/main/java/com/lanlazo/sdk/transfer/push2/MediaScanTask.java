/*
 * Collects transferred files whose extension maps to an image, audio or video mime type. It passes
 * their absolute paths to MediaScannerConnection.scanFile in one call, using the manager's
 * context. States whose Uri does not resolve to an existing file are skipped. Before scanning, it
 * publishes a new InstanceHolder as the global instance under the class lock and then scans while
 * holding that object's monitor.
 */
package com.lanlazo.sdk.transfer.push2;

import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import com.lanlazo.paprika.transfer.TransferTask;
import com.lanlazo.sdk.transfer.log.FileUtils;
import com.lanlazo.sdk.transfer.holder.InstanceHolder;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;

import java.io.File;
import java.util.LinkedList;

public class MediaScanTask implements Runnable {
    public final TransferTask.FileState[] states;
    public final SdkTransferManager manager;

    public MediaScanTask(SdkTransferManager manager, TransferTask.FileState[] states) {
        this.manager = manager;
        this.states = states;
    }

    @Override
    public void run() {
        // Filled in the order of states, with the path of each matching file as resolved above.
        LinkedList<String> paths = new LinkedList<>();

        for (TransferTask.FileState state : states) {
            File file = FileUtils.uriToFile(state.getFile());
            String mimeType = null;
            if (file != null && file.exists()) {
                String extension = FileUtils.getFileExtension(file.getPath());
                if (extension != null) {
                    if (extension.equalsIgnoreCase("MOV")) {
                        mimeType = "video/*";
                    } else {
                        // Lowercasing first means JPG and jpg lead to the same lookup.
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }
            }

            if (mimeType != null) {
                if (mimeType.startsWith("image") ||
                        mimeType.startsWith("audio") ||
                        mimeType.startsWith("video")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }

        // No scan starts when nothing matched. The null mime types array and the null listener
        // mean no types are passed and no completion callback is run.
        if (!paths.isEmpty()) {
            InstanceHolder holder;
            synchronized (InstanceHolder.class) {
                InstanceHolder.instance = holder = new InstanceHolder();
            }
            String[] pathArray = paths.toArray(new String[0]);
            MediaScannerConnection.OnScanCompletedListener listener = null;
            synchronized (holder) {
                MediaScannerConnection.scanFile(manager.getContext(), pathArray, null, listener);
            }
        }
    }
}
