/*
 * Holds the required image path and the optional success, fail and complete callbacks for one
 * recognition call.
 */
package uts.sdk.modules.ytOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecognizeTextOptions (
	@JsonNotNull
	open var imagePath: String,
	open var success: ((res: OCRSuccess) -> Unit)? = null,
	open var fail: ((res: OCRFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
