package com.lanlazo.sdk.transfer.holder;

/**
 * The lock object of the latest media scan.
 */
public class InstanceHolder {
    public static InstanceHolder instance;
}
