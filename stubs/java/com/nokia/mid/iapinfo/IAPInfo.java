/*
 * STAND-IN for Nokia's com.nokia.mid.iapinfo API (not served by any registry).
 * Lists the access points named by the system property "iapinfo.accessPoints",
 * written "id:name,id:name" (e.g. "1:movistar.es"). Used to compile and run
 * MMClient outside a Nokia phone; it is not shipped in the app jar.
 */
package com.nokia.mid.iapinfo;

public class IAPInfo {
    private static IAPInfo instance;
    private final AccessPoint[] accessPoints;

    private IAPInfo(AccessPoint[] accessPoints) {
        this.accessPoints = accessPoints;
    }

    public static synchronized IAPInfo getIAPInfo() throws IAPInfoException {
        if (instance == null) {
            String list = System.getProperty("iapinfo.accessPoints", "").trim();
            String[] items = list.length() == 0 ? new String[0] : list.split(",");
            AccessPoint[] aps = new AccessPoint[items.length];
            for (int i = 0; i < items.length; i++) {
                int colon = items[i].indexOf(':');
                if (colon < 0) {
                    throw new IAPInfoException("Bad access point: " + items[i]);
                }
                aps[i] = new AccessPoint(Integer.parseInt(items[i].substring(0, colon).trim()),
                        items[i].substring(colon + 1).trim());
            }
            instance = new IAPInfo(aps);
        }
        return instance;
    }

    public AccessPoint[] getAccessPoints() {
        return accessPoints;
    }
}
