// Stand-in for ML Kit's text recognition, which no registry serves here (see README): the
// recognising is handed to Tesseract (Debian's tesseract-ocr), and its lines come back as ML Kit's.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

class Text(private val blocks: List<TextBlock>) {
    fun getText(): String = blocks.flatMap { it.getLines() }.joinToString("\n") { it.getText() }

    fun getTextBlocks(): List<TextBlock> = blocks

    class TextBlock(private val lines: List<Line>) {
        fun getLines(): List<Line> = lines
    }

    class Line(private val text: String, private val confidence: Float, private val box: Rect?) {
        fun getText() = text

        fun getConfidence() = confidence

        fun getBoundingBox() = box
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer(options.languages)
}

class TextRecognizer(private val languages: String) {
    /**
     * Recognises on the calling thread and returns a task that is already finished, whereas ML Kit
     * processes in the background and completes the task later.
     */
    fun process(image: InputImage): Task<Text> =
        try {
            Tasks.forResult(recognize(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * Does nothing here, whereas ML Kit's close releases the recognizer.
     */
    fun close() {}

    // Boxes are in the pixels of the bitmap turned upright, as ML Kit gives them.
    private fun recognize(image: InputImage): Text {
        var bitmap = image.bitmap
        if (image.rotationDegrees != 0) {
            val turn = Matrix()
            turn.postRotate(image.rotationDegrees.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true)
        }
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages, "tsv").start()
            val rows = process.inputStream.bufferedReader().readLines().map { it.split("\t") }
            val error = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw Exception("tesseract: $error")
            // Columns: level page block paragraph line word left top width height conf text;
            // level 5 is a word.
            val words = rows.filter { it.size > 11 && it[0] == "5" && it[11].isNotBlank() }
            return Text(words.groupBy { it[2] }.values.map { block ->
                Text.TextBlock(block.groupBy { it.subList(3, 5) }.values.map { line ->
                    val box = line.map { word -> word.subList(6, 10).map(String::toInt) }
                    Text.Line(
                        // Chinese characters stand without spaces between them.
                        line.map { it[11] }.reduce { a, b -> if (a.last() >= '\u2e80' && b[0] >= '\u2e80') a + b else "$a $b" },
                        line.map { it[10].toFloat() }.average().toFloat() / 100,
                        Rect(box.minOf { it[0] }, box.minOf { it[1] }, box.maxOf { it[0] + it[2] }, box.maxOf { it[1] + it[3] }),
                    )
                })
            })
        } finally {
            png.delete()
        }
    }
}
