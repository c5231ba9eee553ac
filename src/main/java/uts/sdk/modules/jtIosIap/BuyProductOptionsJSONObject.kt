/*
 * The JSON-object form of the purchase request as it arrives from JS; buyProductByJs copies its
 * three fields into a BuyProductOptions.
 */
package uts.sdk.modules.jtIosIap

import io.dcloud.uts.UTSJSONObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class BuyProductOptionsJSONObject : UTSJSONObject() {
    open lateinit var productId: String
    open var userId: String? = null
    open var quantity: Number? = null
}
