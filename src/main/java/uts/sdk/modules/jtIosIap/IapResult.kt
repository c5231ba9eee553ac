/*
 * The result passed to the purchase, completion and restore callbacks; each of its six fields is a
 * string marked non-null, code included.
 */
package uts.sdk.modules.jtIosIap

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IapResult(
    @JsonNotNull
    open var code: String,
    @JsonNotNull
    open var data: String,
    @JsonNotNull
    open var message: String,
    @JsonNotNull
    open var productId: String,
    @JsonNotNull
    open var transactionId: String,
    @JsonNotNull
    open var originalTransactionId: String,
) : UTSObject()
