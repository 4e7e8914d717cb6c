/*
 * Stand-in for the uni-app runtime's UTS library (io.dcloud.uts, the host program, not served by
 * any registry): only the members that the UTS modules call, each doing what its callers need.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import io.dcloud.application.DCLoudApplicationImpl

/** Base of the typed objects that pages pass in. */
open class UTSObject

/** Base of the untyped objects that pages pass in. */
open class UTSJSONObject

/** Marks a field that a page must give. */
annotation class JsonNotNull

/** A page's callback, handed in by the runtime; fnJS is free for the module to cache a wrapper on. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

object UTSAndroid {
    /** The page activity on top; the runtime sets it when a page starts. */
    @JvmField
    var uniActivity: Activity? = null

    val appContext: Context
        get() = DCLoudApplicationImpl.self().context

    fun getUniActivity(): Activity? = uniActivity
}

class UTSArray<E> : ArrayList<E>() {
    companion object {
        fun <E> fromNative(array: Array<E>): UTSArray<E> = UTSArray<E>().apply { addAll(array) }
    }
}

/** A JavaScript regular expression; with flag "g", replace changes every match, else the first. */
class UTSRegExp(pattern: String, val flags: String) {
    val regex = Regex(pattern)
}

fun String.replace(regExp: UTSRegExp, replacement: String): String =
    if ('g' in regExp.flags) regExp.regex.replace(this, replacement) else regExp.regex.replaceFirst(this, replacement)

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
