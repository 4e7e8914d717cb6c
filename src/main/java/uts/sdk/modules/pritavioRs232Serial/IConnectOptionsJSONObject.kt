/*
 * Carries the same six settings as IConnectOptions in JSON form, for JavaScript callers; openByJs
 * copies them into an IConnectOptions.
 */
package uts.sdk.modules.pritavioRs232Serial

import io.dcloud.uts.UTSJSONObject

open class IConnectOptionsJSONObject: UTSJSONObject(){
	/**
	 * Each field is lateinit, so reading one that was never set throws.
	 */
	open lateinit var port : String
	open lateinit var baudRate: Number // 波特率
	open lateinit var dataBits: Number// 数据位
	open lateinit var stopBits: Number// 停止位
	open lateinit var parity: Number// 校验位
	open lateinit var flowCon: Number// 流控

}
