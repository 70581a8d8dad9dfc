/*
 * STAND-IN for Nokia's com.nokia.mid.iapinfo.IAPInfoException (see IAPInfo).
 */
package com.nokia.mid.iapinfo;

public class IAPInfoException extends Exception {
    public IAPInfoException(String message) {
        super(message);
    }
}
