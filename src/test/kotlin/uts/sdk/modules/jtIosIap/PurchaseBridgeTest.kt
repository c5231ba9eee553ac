/*
 * Checks the three purchase bridges from the outside. Each one is called twice with the same
 * callback. The first call must store a wrapper in the callback's fnJS, the second must reuse that
 * same object, and neither may invoke the callback before returning. A separate case expects
 * buying with options whose productId was never set to throw UninitializedPropertyAccessException.
 */
package uts.sdk.modules.jtIosIap

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test

class PurchaseBridgeTest {
    @Test
    fun bridgesReturnWithoutCallbackAndReuseTheCachedWrapper() {
        val bridges = listOf<(UTSCallback) -> Unit>(
            { buyProductByJs(BuyProductOptionsJSONObject().apply { productId = "p1"; quantity = 2 }, it) },
            { completeTransactionsByJs(it) },
            { restoreCompletedTransactionsByJs(it) },
        )
        for (bridge in bridges) {
            var calls = 0
            val callback = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? = calls++
            }
            bridge(callback)
            val wrapper = callback.fnJS
            assertNotNull(wrapper)
            bridge(callback)
            assertSame(wrapper, callback.fnJS)
            assertEquals(0, calls)
        }
    }

    @Test(expected = UninitializedPropertyAccessException::class)
    fun buyProductWithoutProductIdThrows() {
        buyProductByJs(BuyProductOptionsJSONObject(), object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = null
        })
    }
}
