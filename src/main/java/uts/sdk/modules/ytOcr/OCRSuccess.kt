/*
 * Carries a successful recognition: the whole recognized text, each line as an OCRLineItem, and a
 * width and height.
 */
package uts.sdk.modules.ytOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class OCRSuccess(
	@JsonNotNull
	open var fullText: String,
	@JsonNotNull
	open var lines: UTSArray<OCRLineItem>,
	@JsonNotNull
	open var width: Number,
	@JsonNotNull
	open var height: Number,
) : UTSObject()
