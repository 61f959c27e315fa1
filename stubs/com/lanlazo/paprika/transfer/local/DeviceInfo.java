/*
 * Stand-in for the transfer engine's record of this app, which the SDK gives its version.
 */
package com.lanlazo.paprika.transfer.local;

public class DeviceInfo {
    public static String version;
}
