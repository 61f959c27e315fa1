/*
 * Lists the four transfer modes, UNKNOWN first, and keeps an empty companion instance.
 */
package com.lanlazo.sdk.transfer.model;

import org.jetbrains.annotations.NotNull;

public enum TransferMode {
    UNKNOWN, DIRECT, UPLOAD, HYBRID;

    @NotNull
    public static final TransferModeCompanion companion = new TransferModeCompanion();

    public static final class TransferModeCompanion {}
}
