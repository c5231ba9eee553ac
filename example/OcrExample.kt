// The example: does the uni-app x host's part and no more. It hands the plug-in an image path or
// URL (-Dimage=...) and prints what the callbacks receive; with -DproductId=... it also calls the
// three purchase bridges. Run: mvn -q test -Dtest=OcrExample -Dimage=PATH_OR_URL [-DproductId=ID]
package example

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.jtIosIap.BuyProductOptionsJSONObject
import uts.sdk.modules.jtIosIap.buyProductByJs
import uts.sdk.modules.jtIosIap.completeTransactionsByJs
import uts.sdk.modules.jtIosIap.restoreCompletedTransactionsByJs
import uts.sdk.modules.ytOcr.OCRFail
import uts.sdk.modules.ytOcr.OCRSuccess
import uts.sdk.modules.ytOcr.RecognizeTextOptionsJSONObject
import uts.sdk.modules.ytOcr.recognizeTextByJs

/**
 * Robolectric supplies the Android classes and the main looper that loop() drives by hand, so the
 * example runs on a plain JVM.
 */
@RunWith(RobolectricTestRunner::class)
class OcrExample {
    /**
     * Counts callback invocations, which may come on other threads. The purchase loop resets it
     * before each bridge and reads it afterwards.
     */
    @Volatile private var callbacks = 0

    /**
     * Each callback prints whatever its first argument is: an OCRSuccess with every line and its
     * box, an OCRFail with its code and message, or anything else as text. It then counts the
     * call.
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            when (val res = args[0]) {
                is OCRSuccess -> {
                    println("$name: fullText:\n${res.fullText}")
                    res.lines.forEach { println("  line \"${it.text}\" confidence ${it.confidence} box ${it.left},${it.top} ${it.width}x${it.height}") }
                    println("  width ${res.width} height ${res.height}")
                }
                is OCRFail -> println("$name: errCode ${res.errCode} errMsg ${res.errMsg}")
                else -> println("$name: $res")
            }
            callbacks++
            return null
        }
    }

    // Runs the main looper, as an app's does, until `done` or the time is up.
    private fun loop(seconds: Int, done: () -> Boolean) {
        // Because seconds is an Int, seconds * 1000 is worked out in Int before it is added to the
        // Long, so 120 gives 120000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            // idle() runs every task already queued on the main looper. The 10 ms sleep gives
            // background threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val options = RecognizeTextOptionsJSONObject()
        options.imagePath = System.getProperty("image", "")
        options.success = callback("success")
        options.fail = callback("fail")
        // Set by the complete callback and polled by loop(), this flag ends the wait for
        // recognition.
        var complete = false
        options.complete = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                complete = true
                // println returns Unit, so this callback hands back Unit rather than null.
                return println("complete")
            }
        }
        recognizeTextByJs(options)
        // Waits up to 120 seconds for complete. If it never comes, the example carries on
        // regardless.
        loop(120) { complete }

        // Without -DproductId the run stops after OCR.
        val productId = System.getProperty("productId") ?: return
        val purchase = BuyProductOptionsJSONObject()
        purchase.productId = productId
        // Each bridge is called in this order, with a fresh printing callback.
        for ((name, call) in listOf<Pair<String, (UTSCallback) -> Unit>>(
            "buyProductByJs" to { buyProductByJs(purchase, it) },
            "completeTransactionsByJs" to { completeTransactionsByJs(it) },
            "restoreCompletedTransactionsByJs" to { restoreCompletedTransactionsByJs(it) },
        )) {
            callbacks = 0
            call(callback(name))
            // A condition that is always false idles for the full second, so any callback has that
            // long to arrive before the count is printed.
            loop(1) { false }
            // "none" means no callback came within that second.
            println("$name returned; callback: " + if (callbacks == 0) "none" else "$callbacks")
        }
    }
}
