/*
 * Exposes RS232Serial to JavaScript under ByJs names. Most methods pass straight through. openByJs
 * turns the JSON options into IConnectOptions, and subscribeByJs wraps a JS callback as a Kotlin
 * function.
 */
package uts.sdk.modules.pritavioRs232Serial

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

open class RS232SerialByJs: RS232Serial(){

	
	open fun getDeviceListByJs():UTSArray<String>{
		return getDeviceList()
	}
	open fun isOpenByJs(): Boolean {
		return isOpen()
	}
	open fun openByJs(opt: IConnectOptionsJSONObject): Boolean {
		// All six fields are read while the argument is built, so an unset field throws here,
		// before open's try block can catch it.
		return open(
			IConnectOptions(opt.port,opt.baudRate,opt.dataBits,opt.stopBits,opt.parity,opt.flowCon)
		)
	}
    open fun sendHexByJs(hexStr: String) {
        sendHex(hexStr)
    }

    open fun sendTextByJs(text: String) {
        sendText(text)
    }

    open fun subscribeByJs(dataType: String, callback: UTSCallback) {
        // 复用缓存在回调对象上的包装函数
        val fnJS = callback.fnJS ?: run {
			callback.fnJS = fun(data: String) {
				// Each received string goes to the JS callback in the format that dataType chose.
				callback.invoke(data)
			}
			callback.fnJS
		}
        // fnJS is stored untyped, so the cast is unchecked; when built above, it is a (String) ->
        // Unit.
        @Suppress("UNCHECKED_CAST")
        subscribe(dataType, fnJS as (data: String) -> Unit)
    }

    open fun unsubscribeByJs() {
        unsubscribe()
    }

    open fun closeByJs(): Boolean {
		return close()
    }

}
