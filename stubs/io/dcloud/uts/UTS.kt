// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only the members
// that this plug-in calls, written from its callers. Numbers follow JavaScript: a quotient is not
// truncated, and a whole result is held as a whole number.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import java.io.File
import kotlin.concurrent.thread

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JavaScript function handed in by the host; fnJS caches the plug-in's wrapper of it. */
abstract class UTSCallback {
    open var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

open class UTSArray<E> : ArrayList<E>() {
    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun round(x: Number): Number = number(kotlin.math.floor(x.toDouble() + 0.5))
}

private fun number(d: Double): Number = if (d % 1.0 == 0.0 && kotlin.math.abs(d) <= Int.MAX_VALUE) d.toInt() else d

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = number(toDouble() / other.toDouble())

operator fun Number.times(other: Number): Number = number(toDouble() * other.toDouble())

/**
 * A fraction ignores the radix here, whereas JavaScript writes it in that base too:
 * (1.5).toString(2) gives "1.1".
 */
fun Number.toString(radix: Int): String =
    if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toDouble().toString()

object UTSAndroid {
    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher

    /** A relative path is taken from the app's root, which for this stand-in is the working directory. */
    fun convert2AbsFullPath(path: String): String? = File(path).absolutePath

    fun getAppContext(): Context? = ActivityThread.currentApplication()
}

/** Runs each task on a thread of its own, off the caller's. */
object UTSTaskDispatcher {
    fun async(task: (Any?) -> Unit, param: Any?) {
        thread { task(param) }
    }
}
