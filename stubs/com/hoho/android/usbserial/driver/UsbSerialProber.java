package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served by any registry): every
 * attached device with a bulk-in endpoint is taken as a CDC-ACM serial adapter.
 */
public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbSerialPort.dataInterface(device) != null) drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
