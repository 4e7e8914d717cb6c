/*
 * Relays events from the serial read loop to the owning UsbSerial, reading its callbacks and
 * dataType at each event. Incoming bytes go to the message callback. A run error ends in either a
 * close report or a disconnect.
 */
package uts.sdk.modules.pritavioUsbSerial

import com.hoho.android.usbserial.util.HexDump
import com.hoho.android.usbserial.util.SerialInputOutputManager
import io.dcloud.uts.console

class MyListener(private val outerSerial: UsbSerial) : SerialInputOutputManager.Listener {
    /**
     * 设备获取到数据的监听
     */
    override fun onNewData(data: ByteArray) {
        val globalMsgCallback = outerSerial.globalMsgCallback
        val dataType = outerSerial.dataType

        // The bytes are always hex-encoded first; for any dataType other than exactly "HEX",
        // hexToAscii converts that hex string back to text.
        val hex = HexDump.toHexString(data)
        if (globalMsgCallback != null) {
            if (dataType == "HEX") {
                globalMsgCallback(hex)
            } else {
                globalMsgCallback(UsbSerial.hexToAscii(hex))
            }
        }
    }

    /**
     * 设备断开连接的监听
     */
    override fun onRunError(e: Exception) {
        console.log(e)
        val globalCloseCallback = outerSerial.globalCloseCallback
        // Only this exact message counts as a successful close; any other error goes through
        // disconnect with the same close callback.
        if (e.message == "Connection closed") {
            if (globalCloseCallback != null) {
                globalCloseCallback(IOperData(null,true,"设备关闭成功"))
            }
        } else {
            outerSerial.disconnect(globalCloseCallback)
        }
    }
}
