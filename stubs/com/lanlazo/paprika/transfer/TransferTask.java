/*
 * Stand-in for the transfer engine's file transfer task: the file states both sides report and
 * the copy of one file with its begin (25604), progress (25601 sender, 25602 receiver, 25603
 * server) and end (25605) events.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class TransferTask extends AuthBaseTask {
    public enum Mode {
        DIRECT, UPLOAD, HYBRID
    }

    public static class FileState {
        Uri file;
        final String pathName;
        final long totalSize;
        volatile long transferSize;
        boolean excluded;

        FileState(Uri file, String pathName, long totalSize) {
            this.file = file;
            this.pathName = pathName;
            this.totalSize = totalSize;
        }

        public Uri getFile() { return file; }
        public String getPathName() { return pathName; }
        public long getTotalSize() { return totalSize; }
        public long getTransferSize() { return transferSize; }
        public boolean isExcluded() { return excluded; }
        public boolean isComplete() { return !excluded && transferSize == totalSize; }
    }

    protected volatile TransferServer.Session session;

    protected TransferTask(Context context) {
        super(context);
    }

    /** Cancelling either side of a session cancels the session. */
    @Override
    public void cancel() {
        super.cancel();
        TransferServer.Session s = session;
        if (s != null) {
            synchronized (s) {
                s.canceled = true;
                s.notifyAll();
            }
        }
    }

    protected void keyValues(TransferServer.Session s, String peerId) {
        setValue(256, s.key);
        setValue(258, peerId);
        setValue(259, (s.expireAt - s.createdAt) / 1000L);
        setValue(260, s.mode);
        setValue(4098, (s.expireAt - s.createdAt) / 1000L);
    }

    private static boolean canceled(TransferTask[] sides, TransferServer.Session s) {
        if (s != null && s.canceled) return true;
        for (TransferTask side : sides) if (side.canceled) return true;
        return false;
    }

    /** Waits between chunks as long as the server's paprika.server.chunkDelayMs setting says (0 by default). */
    private static void pace() {
        long delay = Long.getLong("paprika.server.chunkDelayMs", 0L);
        if (delay <= 0) return;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Copies one file to dest for every side at once; false when it was cancelled. */
    static boolean copy(InputStream in, File dest, TransferTask[] sides, FileState[] states, int[] progressCodes,
                        TransferServer.Session s) throws IOException {
        for (int k = 0; k < sides.length; k++) sides[k].notify(100, 25604, states[k]);
        boolean canceled = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                if (canceled = canceled(sides, s)) break;
                out.write(buffer, 0, n);
                for (int k = 0; k < sides.length; k++) {
                    states[k].transferSize += n;
                    sides[k].notify(100, progressCodes[k], states[k]);
                }
                pace();
            }
        }
        if (canceled || canceled(sides, s)) {
            dest.delete();
            return false;
        }
        for (int k = 0; k < sides.length; k++) sides[k].notify(100, 25605, states[k]);
        return true;
    }
}
