/*
 * STAND-IN for Nokia's com.nokia.mid.iapinfo.AccessPoint (see IAPInfo).
 */
package com.nokia.mid.iapinfo;

public class AccessPoint {
    private final int id;
    private final String name;

    AccessPoint(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The given URL routed through this access point. */
    public String getURL(String url) {
        return url + ";nokia_apnid=" + id;
    }
}
