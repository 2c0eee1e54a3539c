package com.dralatec.dlc;

/**
 * Storage keys of the DLC module.
 */
public class DLCConfig {

    public static String keyLastUpdatePackage(String packageId) {
        // For example, package "starter" gives "dralatec.dlc.package.starter.lastUpdate".
        return "dralatec.dlc.package." + packageId + ".lastUpdate";
    }
}
