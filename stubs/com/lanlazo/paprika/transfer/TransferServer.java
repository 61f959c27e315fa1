/*
 * In-process stand-in for the transfer server (no network): it issues six-digit keys, pairs a
 * direct sender with the receiver of its key, stores uploaded files in its folder, and keeps the
 * registered devices, the nearby list and the keys pushed to each device. Settings (system
 * properties): paprika.server.dir (storage folder, default the app's cache), paprika.server.link
 * (link prefix), paprika.server.keyLifetime (seconds a direct key waits, default 600),
 * paprika.server.chunkDelayMs (the network's pace: a wait after each 64 KiB chunk, default 0).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TransferServer {
    private static TransferServer instance;

    public static synchronized TransferServer get(Context context) {
        if (instance == null) {
            String dir = System.getProperty("paprika.server.dir");
            instance = new TransferServer(dir != null ? new File(dir) : new File(context.getCacheDir(), "paprika-server"));
        }
        return instance;
    }

    final File storageDir;
    final String linkPrefix = System.getProperty("paprika.server.link", "https://filelink.example/web/link/");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    final Set<String> nearby = new LinkedHashSet<>();
    public final Map<String, List<QueryPushKeyTask.KeyInfo>> pushedKeys = new HashMap<>();

    private TransferServer(File storageDir) {
        this.storageDir = storageDir;
    }

    /** One key: what was sent under it and, for a direct send, the receiver paired with it. */
    static final class Session {
        final String key;
        final TransferTask.Mode mode;
        final String senderId;
        final TransferTask.FileState[] files;
        final List<UploadTask.FileInfo> sources;
        final long expireAt;
        final long createdAt = System.currentTimeMillis();
        File storedDir;
        boolean attached;
        boolean deleted;
        boolean canceled;
        int result;
        UploadTask sender;

        Session(String key, TransferTask.Mode mode, String senderId, TransferTask.FileState[] files,
                List<UploadTask.FileInfo> sources, long lifetimeSeconds) {
            this.key = key;
            this.mode = mode;
            this.senderId = senderId;
            this.files = files;
            this.sources = sources;
            this.expireAt = createdAt + lifetimeSeconds * 1000L;
        }

        long totalSize() {
            long size = 0;
            for (TransferTask.FileState f : files) size += f.getTotalSize();
            return size;
        }
    }

    static long keyLifetime(TransferTask.Mode mode) {
        return mode == TransferTask.Mode.UPLOAD ? 48 * 3600L : Long.getLong("paprika.server.keyLifetime", 600L);
    }

    synchronized Session open(TransferTask.Mode mode, String senderId, TransferTask.FileState[] files,
                              List<UploadTask.FileInfo> sources) {
        String key;
        do {
            key = String.format("%06d", random.nextInt(1000000));
        } while (sessions.containsKey(key));
        Session session = new Session(key, mode, senderId, files, sources, keyLifetime(mode));
        sessions.put(key, session);
        return session;
    }

    /** The session of a key, or null when the key is unknown, deleted or expired. */
    synchronized Session find(String key) {
        Session session = key != null ? sessions.get(key) : null;
        if (session != null && System.currentTimeMillis() >= session.expireAt) {
            sessions.remove(key);
            return null;
        }
        return session;
    }

    void remove(String key) {
        Session session;
        synchronized (this) {
            session = sessions.remove(key);
        }
        if (session != null) {
            synchronized (session) {
                session.deleted = true;
                session.notifyAll();
            }
        }
    }

    synchronized List<DeviceInfo> devices(Iterable<String> ids) {
        List<DeviceInfo> result = new ArrayList<>();
        for (String id : ids) {
            DeviceInfo device = devices.get(id);
            if (device != null) result.add(device);
        }
        return result;
    }

    synchronized DeviceInfo device(String id) {
        DeviceInfo device = devices.get(id);
        if (device == null) {
            device = new DeviceInfo(id, null, null, "Android", false);
            devices.put(id, device);
        }
        return device;
    }
}
