/*
 * Drives the three modules by hand under Robolectric and prints every callback through Replies:
 * UDP on loopback, RS232 on a real device path when one is given, and USB serial on a simulated
 * adapter. Values come from system properties, with defaults. Each replies.next() takes one reply
 * off the queue, and the run fails if a reply does not come within five seconds.
 */
package com.obnoria.waterInstrument;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import com.lantatix.uniplugin.udp.UdpUtil;
import io.dcloud.uts.UTSAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import uts.sdk.modules.pritavioRs232Serial.IConnectOptionsJSONObject;
import uts.sdk.modules.pritavioRs232Serial.IndexKt;
import uts.sdk.modules.pritavioRs232Serial.RS232SerialByJs;
import uts.sdk.modules.pritavioUsbSerial.IConnectOptions;
import uts.sdk.modules.pritavioUsbSerial.UsbSerial;
import uts.sdk.modules.pritavioUsbSerial.UsbSerialTest;

/**
 * The start, no test (see README): does the runtime's part under Robolectric, starting the app and
 * a page and calling the modules' jobs with the user's values, and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Replies replies = new Replies();

    /**
     * Reads an integer system property, such as -DbaudRate=115200, or gives otherwise when it is
     * unset or not a number.
     */
    private static int setting(String name, int otherwise) {
        return Integer.getInteger(name, otherwise);
    }

    @Test
    public void run() throws Exception {
        // Gives the modules a page activity; UsbSerial.connect registers its permission receiver
        // on UTSAndroid.uniActivity.
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity.class).setup().get();
        String ip = "127.0.0.1", port = System.getProperty("udp.port", "9000");
        System.out.println("== UDP on " + ip + ":" + port);
        UdpUtil udp = new UdpUtil();
        udp.sayHi("uni", replies);
        udp.getIp(replies);
        udp.createUdpService(ip, port, replies);
        udp.udpState(replies);
        udp.onUdpDataListenerHex(replies);
        udp.sendHex(ip, port, "48690A", replies);
        // Six replies: sayHi, getIp, the service start, udpState, the send result and the packet
        // the hex listener received.
        for (int i = 0; i < 6; i++) replies.next();
        udp.onUdpDataListenerASCIIData(replies);
        udp.sendASCII(ip, port, "hello", replies);
        // The send result and the received packet as a JSON object.
        replies.next();
        replies.next();
        // The byte listener gets "AB" as the array of its two bytes.
        udp.onUdpDataListenerByte(replies);
        udp.sendASCII(ip, port, "AB", replies);
        replies.next();
        replies.next();
        udp.udpClose(replies);
        udp.udpState(replies);
        // The close result and the state after it.
        replies.next();
        replies.next();

        String path = System.getProperty("serial.path");
        // The RS232 part runs only when -Dserial.path names a device.
        if (path != null) {
            System.out.println("== RS232 on " + path);
            RS232SerialByJs serial = new RS232SerialByJs();
            System.out.println("checkHasIntegration: " + IndexKt.checkHasIntegrationByJs() + ", devices: " + serial.getDeviceListByJs());
            IConnectOptionsJSONObject opt = new IConnectOptionsJSONObject();
            opt.setPort(path);
            opt.setBaudRate(setting("baudRate", 9600));
            opt.setDataBits(setting("dataBits", 8));
            opt.setStopBits(setting("stopBits", 1));
            opt.setParity(setting("parity", 0));
            opt.setFlowCon(setting("flowCon", 0));
            System.out.println("open: " + serial.openByJs(opt));
            serial.sendTextByJs("hello\n");
            serial.sendHexByJs("48 45 58 0A");
            for (String dataType : new String[] {"ASCII", "HEX"}) {
                System.out.println("sent \"hello\\n\" and hex 48 45 58 0A; reading as " + dataType);
                serial.subscribeByJs(dataType, replies);
                // Each data type is listened to for serial.seconds seconds, ten by default, while
                // replies are printed as they arrive.
                Thread.sleep(setting("serial.seconds", 10) * 1000L);
            }
            System.out.println("close: " + serial.closeByJs());
            while (!replies.isEmpty()) replies.next(); // the serial replies, printed already
        }

        System.out.println("== USB serial on a simulated adapter");
        // Attaches the adapter with permission already granted, so connect opens it at once
        // without asking.
        UsbSerialTest.attachAdapter((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE), true);
        UsbSerial usb = new UsbSerial();
        usb.connect(new IConnectOptions(setting("baudRate", 9600), setting("dataBits", 8), setting("stopBits", 1),
                setting("parity", 0)), replies.fn());
        // The port's private connection field holds the shadowed UsbDeviceConnection, through
        // which data is fed in as if the adapter had sent it.
        UsbDeviceConnection adapter = ReflectionHelpers.getField(usb.getDevicePort(), "connection");
        usb.subscribe("HEX", replies.fn());
        shadowOf(adapter).writeIncomingData("Hi".getBytes());
        // The connect reply, then "Hi" as hex.
        replies.next();
        replies.next();
        usb.subscribe("ASCII", replies.fn());
        shadowOf(adapter).writeIncomingData("ok".getBytes());
        replies.next();
        // Closing ends the reader, whose report arrives as the close reply.
        usb.disconnect(replies.fn());
        replies.next();
    }
}
