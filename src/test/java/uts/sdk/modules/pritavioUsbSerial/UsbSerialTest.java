/*
 * Tests UsbSerial on Robolectric's shadow USB stack: attachAdapter registers a simulated CDC-ACM
 * device with UsbManager, with or without permission, and bytes written to the shadowed connection
 * reach the module as reads. Permission answers are sent as the broadcast UsbManager would send
 * and delivered by idling the main looper. Replies are IOperData objects or strings taken from
 * Replies in order.
 */
package uts.sdk.modules.pritavioUsbSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.obnoria.waterInstrument.Replies;
import io.dcloud.uts.UTSAndroid;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's UsbManager is the USB host, its UsbDeviceConnection the adapter's side. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    private final UsbSerial usb = new UsbSerial();
    private final Replies replies = new Replies();
    private UsbManager usbManager;
    private UsbDevice device;

    @Before
    public void startPage() {
        // connect registers its permission receiver on this activity when permission is missing.
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity.class).setup().get();
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Attaches a CDC-ACM adapter whose bulk-in endpoint takes packets of two bytes. */
    public static UsbDevice attachAdapter(UsbManager usbManager, boolean permission) {
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        // Endpoint 0x81 is bulk in and 0x01 bulk out, as type 2 is bulk and bit 0x80 marks the in
        // direction, each with a two-byte maximum packet.
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 2, 0), new UsbEndpoint(0x01, 2, 2, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0, "maker", "adapter", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The flag decides whether hasPermission is already true for the device when connect
        // checks it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private void connect(boolean permission) {
        device = attachAdapter(usbManager, permission);
        usb.connect(new IConnectOptions(9600, 8, 1, 0), replies.fn());
    }

    private void assertReply(boolean success, String msg) throws Exception {
        IOperData reply = replies.next();
        assertEquals(msg, reply.getMsg());
        assertEquals(success, reply.getSuccess());
    }

    private void answerPermission(boolean granted) {
        // The intent carries the device and the answer in UsbManager's own extras; idling the main
        // looper then runs the receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbSerialKt.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deviceSends(String text) {
        // The port's private connection field holds the shadowed connection; data written to it
        // reaches the module's reader as if the device sent it.
        shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(usb.getDevicePort(), "connection")).writeIncomingData(text.getBytes());
    }

    @Test
    public void connectWithPermissionOpensAndReadsReachTheSubscriber() throws Exception {
        connect(true);
        assertReply(true, "设备连接成功");
        usb.subscribe("HEX", replies.fn());
        deviceSends("Hi");
        // "Hi" is the bytes 0x48 0x69, so HEX mode reports "4869".
        assertEquals("4869", replies.next());
        usb.subscribe("ASCII", replies.fn());
        deviceSends("ok");
        assertEquals("ok", replies.next());
    }

    @Test
    public void connectWithoutPermissionAsksAndOpensOnGrant() throws Exception {
        connect(false);
        // Without permission connect only asks, so no reply comes and the port stays closed until
        // the answer.
        assertTrue(replies.isEmpty());
        assertFalse(usb.getDevicePort().isOpen());
        answerPermission(true);
        assertReply(true, "设备连接成功");
        assertTrue(usb.getDevicePort().isOpen());
    }

    @Test
    public void deniedPermissionReportsFailure() throws Exception {
        connect(false);
        answerPermission(false);
        // A denial reports failure and leaves the port closed.
        assertReply(false, "获取USB权限失败");
        assertFalse(usb.getDevicePort().isOpen());
    }

    @Test
    public void noDeviceReportsFailure() throws Exception {
        // No adapter is attached here, so the prober finds no driver.
        usb.connect(new IConnectOptions(9600, 8, 1, 0), replies.fn());
        assertReply(false, "未找到USB串口设备");
    }

    @Test
    public void disconnectReportsTheCloseFromTheReader() throws Exception {
        connect(true);
        replies.next();
        usb.disconnect(replies.fn());
        // disconnect itself replies only on a failed close; this success reply comes from the
        // reader ending.
        assertReply(true, "设备关闭成功");
        assertFalse(usb.getDevicePort().isOpen());
    }

    @Test
    public void anotherReadErrorDisconnects() throws Exception {
        connect(true);
        replies.next();
        // A read error other than the closing one makes the listener close the port.
        new MyListener(usb).onRunError(new IOException("USB device detached"));
        assertFalse(usb.getDevicePort().isOpen());
    }
}
