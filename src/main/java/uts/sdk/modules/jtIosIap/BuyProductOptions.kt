/*
 * Typed purchase request: a required product id plus an optional user id and quantity.
 */
package uts.sdk.modules.jtIosIap

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BuyProductOptions(
    @JsonNotNull
    open var productId: String,
    open var userId: String? = null,
    open var quantity: Number? = null,
) : UTSObject()
