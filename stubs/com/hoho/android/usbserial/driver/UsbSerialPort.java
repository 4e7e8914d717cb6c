/*
 * Opening claims the first interface with a bulk-in endpoint and prepares a UsbRequest on it; read
 * and close share the volatile connection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (not served by any registry): a CDC-ACM
 * port, read through a UsbRequest on its bulk-in endpoint, set up with SET_LINE_CODING.
 */
public class UsbSerialPort {
    private final UsbSerialDriver driver;
    private volatile UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
        dataInterface = dataInterface(driver.getDevice());
        readEndpoint = bulkIn(dataInterface);
    }

    /** The first interface with a bulk-in endpoint, or null. */
    static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (bulkIn(device.getInterface(i)) != null) return device.getInterface(i);
        }
        return null;
    }

    private static UsbEndpoint bulkIn(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return endpoint;
            }
        }
        return null;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        if (isOpen()) throw new IOException("Already open");
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("Could not claim data interface");
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) throw new IOException("Could not set up reading");
        this.connection = connection;
    }

    /** stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop bits other than 1 or 3 become 2 and nothing is range-checked, unlike the library,
        // which throws IllegalArgumentException on invalid values.
        byte cdcStopBits = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                cdcStopBits, (byte) parity, (byte) dataBits};
        // SET_LINE_CODING, a class request to the interface
        if (connection.controlTransfer(0x21, 0x20, 0, dataInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Setting line coding failed");
        }
    }

    /** Waits for the next packet with no time limit; "Connection closed" once the port closes. */
    public int read(byte[] dest, int timeout) throws IOException {
        // The timeout argument is ignored, so this stub always waits, unlike the library, where a
        // positive timeout bounds the read.
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        boolean queued = connection != null && readRequest.queue(buffer, dest.length);
        UsbDeviceConnection current = connection;
        if (current == null) throw new IOException("Connection closed");
        if (!queued || current.requestWait() == null) throw new IOException("Reading USB request failed");
        return buffer.position();
    }

    public void close() throws IOException {
        UsbDeviceConnection closing = connection;
        if (closing == null) throw new IOException("Already closed");
        connection = null;
        readRequest.close();
        closing.releaseInterface(dataInterface);
        closing.close();
    }
}
