/*
 * Mirrors RecognizeTextOptions as a UTSJSONObject whose callbacks are untyped UTSCallback values.
 */
package uts.sdk.modules.ytOcr

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RecognizeTextOptionsJSONObject : UTSJSONObject() {
    /**
     * This is lateinit, so reading it before it is assigned throws.
     */
    open lateinit var imagePath: String

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
