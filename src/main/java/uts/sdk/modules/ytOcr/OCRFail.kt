/*
 * The failure object passed to fail and complete: an error code, a message and optional detail
 * text.
 */
package uts.sdk.modules.ytOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OCRFail(
    @JsonNotNull
    open var errCode: Number,
    @JsonNotNull
    open var errMsg: String,
    open var detail: String? = null,
) : UTSObject()
