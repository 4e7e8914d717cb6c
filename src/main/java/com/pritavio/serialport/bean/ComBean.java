package com.pritavio.serialport.bean;

import java.util.Arrays;

/** One read from a serial port. */
public class ComBean {
    /** Exactly the bytes read. */
    public byte[] bRec;

    public ComBean(byte[] buffer, int size) {
        bRec = Arrays.copyOf(buffer, size);
    }
}
