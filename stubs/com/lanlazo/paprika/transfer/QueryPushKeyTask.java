/* Stand-in for the transfer engine's query of a key's details; value 256 holds its KeyInfo. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class QueryPushKeyTask extends AuthBaseTask {
    public static class KeyInfo {
        public final String key;
        public final String comment;
        public String deviceId;
        public int fileCount;
        public long fileSize;
        public long expireAt;

        KeyInfo(String key, String comment) {
            this.key = key;
            this.comment = comment;
        }

        void fill(TransferServer.Session s) {
            deviceId = s.senderId;
            fileCount = s.files.length;
            fileSize = s.totalSize();
            expireAt = s.expireAt;
        }
    }

    private final String key;

    public QueryPushKeyTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    @Override
    protected void execute() {
        TransferServer.Session s = server().find(key);
        if (s == null) {
            fail(532);
            return;
        }
        KeyInfo info = new KeyInfo(key, null);
        info.fill(s);
        setValue(256, info);
        finish(257);
    }
}
