package uts.sdk.modules.pritavioUsbSerial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

const val ACTION_USB_PERMISSION = "uts.sdk.modules.pritavioUsbSerial.USB_PERMISSION"

/**
 * The result of an operation; data is null for connect and close.
 */
open class IOperData (
	open var data: Any?,
	@JsonNotNull
	open var success: Boolean,
	@JsonNotNull
	open var msg: String,
) : UTSObject() {

}

open class IConnectOptions (
	@JsonNotNull
	open var baudRate: Number, // 波特率
	@JsonNotNull
	open var dataBits: Number, // 数据位
	@JsonNotNull
	open var stopBits: Number, // 停止位
	@JsonNotNull
	open var parity: Number, // 校验位
) : UTSObject() {

}

open class UsbSerial {
	open var devicePort: UsbSerialPort? = null
	open var deviceConnectOptions: IConnectOptions? = null
	open var globalConnectCallback: ((res: IOperData) -> Unit)? = null
	open var globalMsgCallback: ((msg: String) -> Unit)? = null
	open var globalCloseCallback: ((res: IOperData) -> Unit)? = null
	open var dataType: String = "HEX"
	open val usbPermissionReceiver = UsbPermissionBroadcastReceiver(this)

	private fun usbManager(): UsbManager = UTSAndroid.appContext.getSystemService(Context.USB_SERVICE) as UsbManager

	/**
	 * Opens the first USB serial device; without permission it asks first, and the answer arrives
	 * at usbPermissionReceiver.
	 */
	open fun connect(options: IConnectOptions, callback: (res: IOperData) -> Unit) {
		deviceConnectOptions = options
		globalConnectCallback = callback
		val usbManager = usbManager()
		val driver = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).firstOrNull()
		if (driver == null) {
			callback(IOperData(null, false, "未找到USB串口设备"))
			return
		}
		devicePort = driver.ports[0]
		if (usbManager.hasPermission(driver.device)) {
			openUsbDevice(devicePort, options)
			return
		}
		val activity = UTSAndroid.uniActivity!!
		val filter = IntentFilter(ACTION_USB_PERMISSION)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			activity.registerReceiver(usbPermissionReceiver, filter)
		}
		// Mutable, so that UsbManager can add the device and the answer to the intent
		val intent = Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName)
		usbManager.requestPermission(driver.device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE))
	}

	open fun openUsbDevice(port: UsbSerialPort?, options: IConnectOptions) {
		try {
			port!!.open(usbManager().openDevice(port.driver.device))
			port.setParameters(options.baudRate.toInt(), options.dataBits.toInt(), options.stopBits.toInt(), options.parity.toInt())
			SerialInputOutputManager(port, MyListener(this)).start()
			globalConnectCallback?.invoke(IOperData(null, true, "设备连接成功"))
		} catch (e: Exception) {
			globalConnectCallback?.invoke(IOperData(null, false, "设备连接失败: " + e.message))
		}
	}

	open fun subscribe(dataType: String, callback: ((msg: String) -> Unit)) {
		this.dataType = dataType
		globalMsgCallback = callback
	}

	/**
	 * Closing the port ends the reader with "Connection closed", which MyListener reports as
	 * success; the reader is not stopped first, as a stop between two reads ends it unreported.
	 */
	open fun disconnect(callback: ((res: IOperData) -> Unit)?) {
		globalCloseCallback = callback
		try {
			devicePort!!.close()
		} catch (e: Exception) {
			callback?.invoke(IOperData(null, false, "设备关闭失败: " + e.message))
		}
	}

	companion object {
		fun hexToAscii(hex: String): String = hex.chunked(2).map { it.toInt(16).toChar() }.joinToString("")
	}
}
