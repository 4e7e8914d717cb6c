package com.hoho.android.usbserial.util;

/** Stand-in for usb-serial-for-android's HexDump (not served by any registry). */
public class HexDump {
    /** Upper-case hex, two digits a byte, no separators. */
    public static String toHexString(byte[] array) {
        StringBuilder hex = new StringBuilder();
        for (byte b : array) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
