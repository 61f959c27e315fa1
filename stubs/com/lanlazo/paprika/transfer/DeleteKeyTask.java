/* Stand-in for the transfer engine's task that removes keys from the server stand-in. */
package com.lanlazo.paprika.transfer;

import android.content.Context;

public class DeleteKeyTask extends AuthBaseTask {
    private final String[] keys;

    public DeleteKeyTask(Context context, String key) { this(context, new String[]{key}); }

    public DeleteKeyTask(Context context, String[] keys) {
        super(context);
        this.keys = keys;
    }

    @Override
    protected void execute() {
        for (String key : keys) server().remove(key);
        finish(257);
    }
}
