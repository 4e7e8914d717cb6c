/*
 * Manages one serial port. It lists device paths, opens a MySerialHelper built from
 * IConnectOptions, sends hex or text through it, and closes it. Received data flows back through
 * globalMsgCallback and mDataType, which the helper reads, so subscribe works before or after
 * open. Failures are logged or shown as a toast instead of being thrown; open and close report
 * success as a Boolean.
 */
package uts.sdk.modules.pritavioRs232Serial

import android.content.Context
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.console
import io.dcloud.uts.replace

open class RS232Serial {

	open fun getDeviceList():UTSArray<String>{
		val finder = SerialPortFinder()
		var deviceList: UTSArray<String> =  UTSArray()
		try{

			// Any exception while scanning is shown as a long toast, and an empty list is
			// returned.
			val allDeviceArray = finder.allDevicesPath

			if(allDeviceArray.size>0){
				deviceList= UTSArray.fromNative(allDeviceArray)
			}
		}catch(err:Throwable){
			Toast.makeText(UTSAndroid.getUniActivity() as Context, err.message, Toast.LENGTH_LONG).show()
		}
		return deviceList
	}
	/**
	 * Stays set after close, so later isOpen calls ask the closed helper.
	 */
	open var serialHelper: MySerialHelper? = null
	open var globalMsgCallback: ((msg: String) -> Unit)? = null
    open var mDataType: String = "ASCII"

	open fun isOpen(): Boolean {
		if(serialHelper == null){
			return false
		}
		return serialHelper?.isOpen()!!
	}
	open fun open(opt: IConnectOptions): Boolean {
		try{
			// An open port is closed first, so reopening with new settings replaces the old
			// connection.
			if (isOpen()) serialHelper?.close()
			serialHelper = MySerialHelper(opt, this)
			serialHelper?.open()
			return true
		}catch(err:Throwable){
			console.error(err)
		}
		return false
	}
    open fun sendHex(hexStr: String) {
		if(serialHelper == null){
			console.error("Serial port is not open")
			return
		}
        if (isOpen()) {
			// All whitespace is stripped, so " AA 0B\n01 " is sent as "AA0B01"; input of only
			// spaces becomes empty and is rejected.
			val data = hexStr.trim().replace(UTSRegExp("\\s", "g"), "")

            if (data!="") {
                serialHelper?.sendHex(data)
            } else {
                console.error("Hex is empty or null")
            }
        } else {
            console.error("Serial port is not open")
        }
    }

    open fun sendText(text: String) {
		if(serialHelper == null){
			console.error("Serial port is not open")
			return
		}
        if (isOpen()) {
            // Whitespace-only text is rejected, but other text is sent unchanged, including
            // leading and trailing spaces.
            if (text.trim()!="") {
                serialHelper?.sendTxt(text)
            } else {
                console.error("Text is empty or null")
            }
        } else {
            console.error("Serial port is not open")
        }
    }

    /**
     * Only the exact value "ASCII" gives text; any other value, such as "HEX", gives hex strings.
     * This replaces any earlier callback.
     */
    open fun subscribe(dataType: String, callback: ((msg: String) -> Unit)) {
        mDataType = dataType
        globalMsgCallback = callback
    }

    open fun unsubscribe() {
        // mDataType keeps its last value for the next subscribe.
        globalMsgCallback = null
    }

    open fun close(): Boolean {
		// When the port is not open, this returns false without calling the helper.
		if(!isOpen()){
			console.error("Serial port is not open")
			return false
		}
		serialHelper?.close()
		return true
    }

}
