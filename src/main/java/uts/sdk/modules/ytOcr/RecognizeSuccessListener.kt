/*
 * Receives the recognized Text from a successful task and passes it to handleResult with the
 * bitmap's own size and the stored srcW and srcH. It then closes the recognizer.
 */
package uts.sdk.modules.ytOcr

import android.graphics.Bitmap
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer

open class RecognizeSuccessListener : OnSuccessListener<Text> {
	open lateinit var options: RecognizeTextOptions
	open lateinit var bitmap: Bitmap
	open lateinit var srcW: Number
	open lateinit var srcH: Number
	open lateinit var recognizer: TextRecognizer

	constructor(
		options: RecognizeTextOptions,
		bitmap: Bitmap,
		srcW: Number,
		srcH: Number,
		recognizer: TextRecognizer,
	) {
		this.options = options
		this.bitmap = bitmap
		this.srcW = srcW
		this.srcH = srcH
		this.recognizer = recognizer
	}

	override fun onSuccess(text: Text) {
		// The bitmap's width and height are passed next to srcW and srcH, so handleResult gets
		// both pairs of sizes.
		handleResult(
			options,
			text,
			bitmap.width,
			bitmap.height,
			srcW,
			srcH,
		)
		// Runs only after handleResult returns, so the recognizer stays open while the result is
		// handled.
		recognizer.close()
	}
}
