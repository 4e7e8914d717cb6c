/*
 * Adapts SerialHelper to RS232Serial. It opens the port with every setting from IConnectOptions
 * and passes each received chunk to the owner's globalMsgCallback. The chunk goes as UTF-8 text
 * when mDataType is "ASCII" and as a hex string otherwise.
 */
package uts.sdk.modules.pritavioRs232Serial

import com.pritavio.serialport.SerialHelper
import com.pritavio.serialport.bean.ComBean
import com.pritavio.serialport.utils.ByteUtil
import java.nio.charset.StandardCharsets

open class MySerialHelper(opt: IConnectOptions,
	private var outerSerial: RS232Serial,
)
    : SerialHelper(opt.port,opt.baudRate.toInt()) {
	// 显式设置全部串口参数
    init {
        // The superclass constructor takes only port and baud rate, so the remaining settings are
        // applied here; toInt truncates, e.g. 9600.7 becomes 9600.
        setBaudRate(opt.baudRate.toInt())
        setDataBits(opt.dataBits.toInt())
        setStopBits(opt.stopBits.toInt())
        setParity(opt.parity.toInt())
        setFlowCon(opt.flowCon.toInt())
    }

    override fun onDataReceived(comBean: ComBean) {
        // Data that arrives with no subscriber is dropped; mDataType is read for each chunk, so a
        // later subscribe call changes the format at once.
        if (outerSerial.globalMsgCallback != null) {
            if (outerSerial.mDataType == "ASCII") {
                outerSerial.globalMsgCallback?.invoke(String(comBean.bRec, StandardCharsets.UTF_8))
            } else {
                outerSerial.globalMsgCallback?.invoke(ByteUtil.Bytes2Hex(comBean.bRec))
            }
        }
    }
}
