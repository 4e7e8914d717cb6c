/*
 * Handles the result broadcast of a USB permission request for the owning UsbSerial, ignoring
 * intents whose action is not ACTION_USB_PERMISSION. If permission is granted with a device
 * present and connect options stored, it opens the stored port with those options and then
 * unregisters the receiver. A denial, or a grant without a device, reports failure to the connect
 * callback and shows a toast.
 */
package uts.sdk.modules.pritavioUsbSerial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast
import io.dcloud.uts.UTSAndroid

class UsbPermissionBroadcastReceiver(private val outerSerial: UsbSerial) : BroadcastReceiver() {
    /**
     * USB权限请求结果的广播
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_USB_PERMISSION == intent.getAction()) {
            val usbDev: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                //user choose YES for your previously popup window asking for grant permission for this usb device
                if (usbDev != null) {
                    // With no stored connect options, a grant does nothing here: no port is
                    // opened, no callback runs and the receiver stays registered.
                    if (outerSerial.deviceConnectOptions != null) {
                        val devicePort = outerSerial.devicePort
                        val deviceConnectOptions = outerSerial.deviceConnectOptions!!
                        outerSerial.openUsbDevice(devicePort, deviceConnectOptions)
                        // The receiver unregistered is whatever outerSerial.usbPermissionReceiver
                        // holds, not necessarily this instance.
                        UTSAndroid.uniActivity!!.unregisterReceiver(outerSerial.usbPermissionReceiver)
                    }
                } else {
                    // A grant whose intent carries no device is reported the same way as a denial.
                    val globalConnectCallback = outerSerial.globalConnectCallback
                    if(globalConnectCallback != null){
                        globalConnectCallback(IOperData(null,false,"获取USB权限失败"))
                    }
                    Toast.makeText(
                        UTSAndroid.appContext,
                        "获取USB权限失败",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                //user choose NO for your previously popup window asking for grant permission for this usb device
                val globalConnectCallback = outerSerial.globalConnectCallback
                if(globalConnectCallback != null){
                    globalConnectCallback(IOperData(null,false,"获取USB权限失败"))
                }
                // The callback message is the same as in the missing-device case; only the toast
                // text differs.
                Toast.makeText(
                    UTSAndroid.appContext,
                    "USB权限被拒绝",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
