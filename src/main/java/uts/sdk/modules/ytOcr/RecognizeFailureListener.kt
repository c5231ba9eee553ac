/*
 * Handles a failed recognition task by reporting an error through fail and then closing the
 * recognizer it was built with.
 */
package uts.sdk.modules.ytOcr

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.text.TextRecognizer

open class RecognizeFailureListener : OnFailureListener {
	open lateinit var options: RecognizeTextOptions
	open lateinit var recognizer: TextRecognizer

	constructor(options: RecognizeTextOptions, recognizer: TextRecognizer) {
		this.options = options
		this.recognizer = recognizer
	}

	override fun onFailure(e: Exception) {
		// Passes the options, code 9010004 and a message holding the exception text to fail.
		fail(options, 9010004, "识别失败: ${e.message}")
		// Runs only after fail returns, so the recognizer is released on this path too.
		recognizer.close()
	}
}
