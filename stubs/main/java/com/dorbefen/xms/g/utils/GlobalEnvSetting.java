// Stand-in for the GMS/HMS location adapter's GlobalEnvSetting: which location services the device has.
// HMS when its availability class is present, GMS otherwise.
package com.dorbefen.xms.g.utils;

public class GlobalEnvSetting {
    public static boolean isHms() {
        try {
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isGms() {
        return !isHms();
    }
}
