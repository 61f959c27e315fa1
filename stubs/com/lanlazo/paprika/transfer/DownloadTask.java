/*
 * Stand-in for the transfer engine's receive task: it takes a key from the server stand-in and
 * writes the files into the download folder (the given one, else the option's), renaming or
 * overwriting a file that is there, and leaving out files that the file pattern does not match.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

public class DownloadTask extends TransferTask {
    public interface IOption extends AuthBaseTask.IOption {
        boolean isPreserveOriginalTimeStamp();
        boolean isResumeOfIncompleted();
        boolean isRenameOfDuplicated();
        boolean isWatchReceivedFile();
        Uri getDownloadPath();
    }

    protected final String key;
    private final Uri destination;
    private final Pattern filePattern;
    private final String password;

    public DownloadTask(Context context, String key) { this(context, key, null, null, null); }
    public DownloadTask(Context context, String key, Pattern filePattern) { this(context, key, null, filePattern, null); }
    public DownloadTask(Context context, String key, Pattern filePattern, String password) { this(context, key, null, filePattern, password); }
    public DownloadTask(Context context, String key, String password) { this(context, key, null, null, password); }
    public DownloadTask(Context context, String key, Uri destination) { this(context, key, destination, null, null); }
    public DownloadTask(Context context, String key, Uri destination, Pattern filePattern) { this(context, key, destination, filePattern, null); }
    public DownloadTask(Context context, String key, Uri destination, String password) { this(context, key, destination, null, password); }

    public DownloadTask(Context context, String key, Uri destination, Pattern filePattern, String password) {
        super(context);
        this.key = key;
        this.destination = destination;
        this.filePattern = filePattern;
        this.password = password;
    }

    /** The download folder, made when missing; null when it can't be written. */
    protected File downloadDir() {
        Uri uri = destination;
        if (uri == null && option instanceof IOption) uri = ((IOption) option).getDownloadPath();
        File dir = uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) return null;
        return dir;
    }

    /** Where a received file goes: its own name, or name(1).ext and on when renaming duplicates. */
    protected File target(File dir, String name) {
        File file = new File(dir, name);
        boolean rename = !(option instanceof IOption) || ((IOption) option).isRenameOfDuplicated();
        if (!file.exists() || !rename) return file;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
            if (!file.exists()) return file;
        }
    }

    @Override
    protected void execute() throws Exception {
        File dir = downloadDir();
        if (dir == null) {
            fail(533);
            return;
        }
        TransferServer.Session s = server().find(key);
        if (s == null) {
            fail(532);
            return;
        }
        if (dir.getUsableSpace() < s.totalSize()) {
            fail(534);
            return;
        }
        FileState[] states = new FileState[s.files.length];
        for (int i = 0; i < states.length; i++) {
            FileState source = s.files[i];
            states[i] = new FileState(null, source.pathName, source.totalSize);
            states[i].excluded = filePattern != null && !filePattern.matcher(source.pathName).matches();
        }
        keyValues(s, s.senderId);
        UploadTask sender;
        synchronized (s) {
            sender = s.sender;
            if (s.mode != Mode.UPLOAD && (s.attached || sender == null)) {
                fail(532);
                return;
            }
            session = s;
            s.attached = true;
            s.notifyAll();
        }
        if (sender != null) {
            for (int i = 0; i < states.length; i++) s.files[i].excluded = states[i].excluded;
            sender.onPeerAttached(deviceId());
        }
        notify(10, 2574, states);
        int result = 259;
        try {
            boolean done = true;
            for (int i = 0; i < states.length && done; i++) {
                if (states[i].excluded) continue;
                File file = target(dir, states[i].pathName);
                states[i].file = Uri.fromFile(file);
                if (sender != null) {
                    done = copy(sender.openSource(i), file, new TransferTask[]{sender, this},
                            new FileState[]{s.files[i], states[i]}, new int[]{25601, 25602}, s);
                } else {
                    InputStream in = new FileInputStream(new File(s.storedDir, String.valueOf(i)));
                    done = copy(in, file, new TransferTask[]{this}, new FileState[]{states[i]}, new int[]{25602}, null);
                }
            }
            result = done ? 257 : 258;
        } finally {
            // a direct sender ends as its receiver does
            if (sender != null) {
                server().remove(s.key);
                synchronized (s) {
                    s.result = result;
                    s.notifyAll();
                }
            }
        }
        finish(result);
    }
}
