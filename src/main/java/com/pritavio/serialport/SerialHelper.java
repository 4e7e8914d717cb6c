/*
 * Opens a serial device node as a pair of file streams, configures the tty by running stty with
 * the stored settings, and starts a daemon thread that polls the input and passes each chunk to
 * the subclass's onDataReceived. The setters only change stored values, which reach the tty on the
 * next open(). The volatile _isOpen flag is the state shared by open, close and the reader: close
 * clears it before closing the streams so the reader stops quietly.
 */
package com.pritavio.serialport;

import com.pritavio.serialport.bean.ComBean;
import com.pritavio.serialport.utils.ByteUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial port: open() opens the device node, applies the settings to the tty with stty and
 * hands each read to onDataReceived on a reader thread.
 * Parity: 0 none, 1 odd, 2 even. Flow control: 0 none, 1 hardware (RTS/CTS), 2 software (XON/XOFF).
 */
public abstract class SerialHelper {
    private final String sPort;
    private int iBaudRate;
    private int iDataBits = 8;
    private int iStopBits = 1;
    private int iParity = 0;
    private int iFlowCon = 0;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    /**
     * Written by open and close on the caller's thread and read in the reader's loop, hence
     * volatile; it is true only from a successful stty run until close.
     */
    private volatile boolean _isOpen = false;

    public SerialHelper(String sPort, int iBaudRate) {
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;
    }

    public void open() throws IOException, InterruptedException {
        mInputStream = new FileInputStream(sPort);
        mOutputStream = new FileOutputStream(sPort);
        // raw goes first, as it turns off the software flow control that a setting before it turns on
        Process stty = new ProcessBuilder("stty", "-F", sPort, "raw", "-echo", String.valueOf(iBaudRate), "cs" + iDataBits,
                iStopBits == 2 ? "cstopb" : "-cstopb",
                iParity == 0 ? "-parenb" : "parenb", iParity == 1 ? "parodd" : "-parodd",
                iFlowCon == 1 ? "crtscts" : "-crtscts", iFlowCon == 2 ? "ixon" : "-ixon", iFlowCon == 2 ? "ixoff" : "-ixoff")
                .redirectErrorStream(true).start();
        // Reads all of stty's output, with its errors merged in by redirectErrorStream, before
        // waitFor, so the message is at hand for the exception below.
        String sttyOutput = new String(stty.getInputStream().readAllBytes());
        // A non-zero exit closes both streams and leaves _isOpen false, so no reader starts and
        // the caller gets stty's own message.
        if (stty.waitFor() != 0) {
            mInputStream.close();
            mOutputStream.close();
            throw new IOException("stty: " + sttyOutput.trim());
        }
        _isOpen = true;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (_isOpen) {
                    // Reads only when bytes are waiting and otherwise sleeps 20 ms, so the loop
                    // checks _isOpen again at least every 20 ms or so.
                    if (mInputStream.available() > 0) {
                        int size = mInputStream.read(buffer);
                        // ComBean copies the first size bytes, so reusing buffer on the next read
                        // does not change data already handed on.
                        if (size > 0) onDataReceived(new ComBean(buffer, size));
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                // After close, reading the closed stream throws; that exception is expected and is
                // printed only while the port is still meant to be open.
                if (_isOpen) e.printStackTrace();
            }
        }, "SerialHelper-read");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        // Cleared before the streams close, so the reader's resulting exception is not printed.
        _isOpen = false;
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] bOutArray) {
        try {
            mOutputStream.write(bOutArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendHex(String sHex) {
        send(ByteUtil.Hex2Bytes(sHex));
    }

    public void sendTxt(String sTxt) {
        send(sTxt.getBytes());
    }

    public boolean isOpen() {
        return _isOpen;
    }

    public void setBaudRate(int iBaud) {
        iBaudRate = iBaud;
    }

    public void setDataBits(int dataBits) {
        iDataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        iStopBits = stopBits;
    }

    public void setParity(int parity) {
        iParity = parity;
    }

    public void setFlowCon(int flowCon) {
        iFlowCon = flowCon;
    }

    protected abstract void onDataReceived(ComBean comBean);
}
