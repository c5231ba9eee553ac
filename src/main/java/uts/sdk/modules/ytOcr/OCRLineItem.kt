/*
 * Holds one recognized line of text with its confidence score and its box given as left, top,
 * width and height.
 */
package uts.sdk.modules.ytOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OCRLineItem (
	@JsonNotNull
	open var text: String,
	@JsonNotNull
	open var confidence: Number,
	@JsonNotNull
	open var left: Number,
	@JsonNotNull
	open var top: Number,
	@JsonNotNull
	open var width: Number,
	@JsonNotNull
	open var height: Number,
) : UTSObject()
