/*
 * Exposes purchase, transaction-completion and restore operations as function values, plus
 * JS-facing wrappers that forward to them. Each wrapper turns a UTSCallback into a typed
 * (IapResult) -> Unit once, stores it on the callback's fnJS, and passes that stored function on
 * every later call with the same callback.
 */
package uts.sdk.modules.jtIosIap

import io.dcloud.uts.UTSCallback

// Android 端为空实现
val buyProduct: (options: BuyProductOptions, callback: (result: IapResult) -> Unit) -> Unit = { options: BuyProductOptions, callback: (result: IapResult) -> Unit ->
}

// Android 端为空实现
val completeTransactions: (callback: (result: IapResult) -> Unit) -> Unit = { callback: (result: IapResult) -> Unit ->
}

// Android 端为空实现
val restoreCompletedTransactions: (callback: (result: IapResult) -> Unit) -> Unit = { callback: (result: IapResult) -> Unit ->
}

@Suppress("INVISIBLE_MEMBER", "MISSING_DEPENDENCY_CLASS")
fun buyProductByJs(options: BuyProductOptionsJSONObject, callback: UTSCallback) {
    // productId is lateinit on the JSON object, so reading it here throws if JS never set it;
    // userId and quantity pass through, null included.
    val buyOptions = BuyProductOptions(options.productId, options.userId, options.quantity)
    // 复用已缓存的 JS 回调包装
    if (callback.fnJS == null) {
        callback.fnJS = fun(result: IapResult) {
            callback.invoke(result)
        }
    }
    buyProduct(buyOptions, callback.fnJS as (res: IapResult) -> Unit)
}

@Suppress("INVISIBLE_MEMBER", "MISSING_DEPENDENCY_CLASS")
fun completeTransactionsByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(result: IapResult) {
            callback.invoke(result)
        }
    }
    completeTransactions(callback.fnJS as (res: IapResult) -> Unit)
}

@Suppress("INVISIBLE_MEMBER", "MISSING_DEPENDENCY_CLASS")
fun restoreCompletedTransactionsByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(result: IapResult) {
            callback.invoke(result)
        }
    }
    restoreCompletedTransactions(callback.fnJS as (res: IapResult) -> Unit)
}
