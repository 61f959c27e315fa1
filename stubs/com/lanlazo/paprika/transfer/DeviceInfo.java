/*
 * Stand-in for the transfer engine's device record, as the server stand-in returns it for device
 * list, friend and nearby queries.
 */
package com.lanlazo.paprika.transfer;

public class DeviceInfo {
    private final String deviceId;
    String deviceName;
    String profileName;
    String osType;
    boolean hasPushId;

    DeviceInfo(String deviceId, String deviceName, String profileName, String osType, boolean hasPushId) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.profileName = profileName;
        this.osType = osType;
        this.hasPushId = hasPushId;
    }

    public String getDeviceId() { return deviceId; }
    public String getDeviceName() { return deviceName; }
    public String getProfileName() { return profileName; }
    public String getOsType() { return osType; }
    public String getProfileImageUrl() { return null; }
    public boolean hasPushId() { return hasPushId; }
}
