// Stand-in for ML Kit's Chinese recognizer options (see README): Tesseract's Simplified Chinese,
// with English for Latin letters and digits.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions(val languages: String) {
    class Builder {
        /**
         * Always builds the same options, whereas ML Kit's Builder also accepts an executor.
         */
        fun build() = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
