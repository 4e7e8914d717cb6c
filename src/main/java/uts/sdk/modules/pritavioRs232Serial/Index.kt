/*
 * Reports whether the SerialHelper class can be loaded at runtime, so callers can check for the
 * serial library before using it.
 */
package uts.sdk.modules.pritavioRs232Serial

fun checkHasIntegration():Boolean{
	return try {
		Class.forName("com.pritavio.serialport.SerialHelper")
		true // SerialHelper exists
	} catch (e: Exception) {
		false // SerialHelper not found
	}
}
fun checkHasIntegrationByJs():Boolean{
	return checkHasIntegration()
}
