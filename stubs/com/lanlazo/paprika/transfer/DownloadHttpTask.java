/*
 * Stand-in for the transfer engine's download of a URL given as the key: a link of the server
 * stand-in is received by its key; any other URL is fetched as one file.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class DownloadHttpTask extends DownloadTask {
    public DownloadHttpTask(Context context, String url) { this(context, url, null); }

    public DownloadHttpTask(Context context, String url, Uri destination) {
        super(context, keyOf(context, url), destination, null, null);
    }

    private static String keyOf(Context context, String url) {
        String prefix = TransferServer.get(context).linkPrefix;
        return url.startsWith(prefix) ? url.substring(prefix.length()) : url;
    }

    @Override
    protected void execute() throws Exception {
        if (!key.contains("/")) {
            super.execute();
            return;
        }
        File dir = downloadDir();
        if (dir == null) {
            fail(533);
            return;
        }
        URL url = new URL(key);
        String name = new File(url.getPath()).getName();
        File file = target(dir, name.isEmpty() ? "download" : name);
        URLConnection connection = url.openConnection();
        FileState state = new FileState(Uri.fromFile(file), file.getName(), connection.getContentLengthLong());
        setValue(258, "external_link");
        notify(10, 2574, new FileState[]{state});
        finish(copy(connection.getInputStream(), file, new TransferTask[]{this}, new FileState[]{state}, new int[]{25602}, null) ? 257 : 258);
    }
}
