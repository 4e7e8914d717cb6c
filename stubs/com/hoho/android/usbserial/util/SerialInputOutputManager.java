package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (not served by any registry):
 * reads the port on its own thread and hands each read, or the error that ends reading, to the
 * listener. A port closed under it ends it with IOException "Connection closed".
 */
public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "SerialInputOutputManager").start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
        try {
            while (true) {
                int size = port.read(buffer, 0);
                if (size > 0) listener.onNewData(Arrays.copyOf(buffer, size));
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }
}
