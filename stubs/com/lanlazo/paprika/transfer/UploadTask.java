/*
 * Stand-in for the transfer engine's send task. DIRECT (and HYBRID) gets a key from the server
 * stand-in, waits for the receiver of that key, and the files then go to it; UPLOAD stores the
 * files on the server under a key and a link.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends TransferTask {
    public interface IOption extends AuthBaseTask.IOption {
    }

    public interface FileInfo {
        Uri getUri();
        String getFileName();
        long getLength();
        long getLastModified();
    }

    private final List<FileInfo> infos;
    private final Mode mode;

    public UploadTask(Context context, File[] files) { this(context, files, Mode.DIRECT); }
    public UploadTask(Context context, File[] files, Mode mode) { this(context, wrap(files), mode); }
    public UploadTask(Context context, File[] files, Mode mode, byte[] thumbnail) { this(context, files, mode); }
    public UploadTask(Context context, File[] files, Mode mode, byte[] thumbnail, String key) { this(context, files, mode); }
    public UploadTask(Context context, File[] files, Mode mode, Uri thumbnail) { this(context, files, mode); }
    public UploadTask(Context context, File[] files, Mode mode, Uri thumbnail, String key) { this(context, files, mode); }
    public UploadTask(Context context, List<FileInfo> files) { this(context, files, Mode.DIRECT); }
    public UploadTask(Context context, List<FileInfo> files, Mode mode, byte[] thumbnail, byte[] feedThumbnail) { this(context, files, mode); }
    public UploadTask(Context context, List<FileInfo> files, Mode mode, byte[] thumbnail, byte[] feedThumbnail, String key) { this(context, files, mode); }
    public UploadTask(Context context, List<FileInfo> files, Mode mode, Uri thumbnail) { this(context, files, mode); }
    public UploadTask(Context context, List<FileInfo> files, Mode mode, Uri thumbnail, String key) { this(context, files, mode); }

    public UploadTask(Context context, List<FileInfo> files, Mode mode) {
        super(context);
        this.infos = files != null ? files : new ArrayList<FileInfo>();
        this.mode = mode != null ? mode : Mode.DIRECT;
    }

    private static List<FileInfo> wrap(File[] files) {
        List<FileInfo> list = new ArrayList<>();
        if (files != null) {
            for (final File file : files) {
                list.add(new FileInfo() {
                    public Uri getUri() { return Uri.fromFile(file); }
                    public String getFileName() { return file.getName(); }
                    public long getLength() { return file.length(); }
                    public long getLastModified() { return file.lastModified() / 1000L; }
                });
            }
        }
        return list;
    }

    @Override
    protected void execute() throws Exception {
        FileState[] states = new FileState[infos.size()];
        for (int i = 0; i < states.length; i++) {
            FileInfo info = infos.get(i);
            states[i] = new FileState(info.getUri(), info.getFileName(), info.getLength());
        }
        TransferServer server = server();
        TransferServer.Session s = server.open(mode, deviceId(), states, infos);
        session = s;
        if (mode == Mode.UPLOAD) {
            upload(server, s, states);
            return;
        }
        keyValues(s, null);
        synchronized (s) {
            s.sender = this;
        }
        notify(10, 2571, s.key);
        int result;
        synchronized (s) {
            long left;
            while (!s.attached && !s.canceled && !s.deleted && (left = s.expireAt - System.currentTimeMillis()) > 0) {
                s.wait(left);
            }
            if (!s.attached) {
                server.remove(s.key);
                fail(s.canceled ? 258 : s.deleted ? 526 : 525);
                return;
            }
            while (s.result == 0) s.wait();
            result = s.result;
        }
        finish(result);
    }

    /** Called on the receiver's thread when it takes the key. */
    void onPeerAttached(String peerId) {
        setValue(258, peerId);
        notify(10, 2574, session.files);
    }

    private void upload(TransferServer server, TransferServer.Session s, FileState[] states) throws Exception {
        keyValues(s, "id_server");
        setValue(4096, server.linkPrefix + s.key);
        setValue(4100, true);
        File dir = new File(server.storageDir, s.key);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            server.remove(s.key);
            fail(534);
            return;
        }
        s.storedDir = dir;
        notify(10, 2571, s.key);
        notify(10, 2574, states);
        for (int i = 0; i < states.length; i++) {
            if (!copy(context.getContentResolver().openInputStream(states[i].file), new File(dir, String.valueOf(i)),
                    new TransferTask[]{this}, new FileState[]{states[i]}, new int[]{25603}, s)) {
                server.remove(s.key);
                finish(258);
                return;
            }
        }
        finish(257);
    }

    InputStream openSource(int index) throws java.io.IOException {
        return context.getContentResolver().openInputStream(infos.get(index).getUri());
    }
}
