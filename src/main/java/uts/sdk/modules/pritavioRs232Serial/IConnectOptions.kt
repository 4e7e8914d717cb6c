/*
 * Holds the serial settings for one connection; MySerialHelper truncates each Number with toInt
 * before applying it.
 */
package uts.sdk.modules.pritavioRs232Serial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IConnectOptions (
    @JsonNotNull 
	open var port : String,
	@JsonNotNull
	open var baudRate: Number, // 波特率
	@JsonNotNull
	open var dataBits: Number, // 数据位
	@JsonNotNull
	open var stopBits: Number, // 停止位
	@JsonNotNull
	open var parity: Number, // 校验位
	@JsonNotNull
	open var flowCon: Number, // 流控
) : UTSObject() {

}
