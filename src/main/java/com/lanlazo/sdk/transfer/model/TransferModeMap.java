/*
 * Maps each TransferTask.Mode ordinal to the ordinal of the same-named TransferMode constant.
 * Modes not listed keep 0, the ordinal of UNKNOWN.
 */
package com.lanlazo.sdk.transfer.model;

import com.lanlazo.paprika.transfer.TransferTask;

public final class TransferModeMap {
    public static final int[] TRANSFER_MODE_ORDINALS;

    static {
        int[] map = new int[TransferTask.Mode.values().length];
        TRANSFER_MODE_ORDINALS = map;
        map[TransferTask.Mode.DIRECT.ordinal()] = 1;
        map[TransferTask.Mode.UPLOAD.ordinal()] = 2;
        map[TransferTask.Mode.HYBRID.ordinal()] = 3;
    }
}
