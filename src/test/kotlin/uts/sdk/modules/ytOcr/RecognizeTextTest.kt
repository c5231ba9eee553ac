/*
 * Runs recognizeTextByJs end to end under Robolectric on images drawn with AWT, checking text,
 * line boxes, sizes and fail codes. The sources are local files, file URLs, relative paths, an
 * EXIF-rotated JPEG and downloads from a local HTTP server. recognize() is the shared path: it
 * fills the options with recording callbacks, drives the main looper until complete arrives, and
 * requires exactly two calls, success or fail followed by complete with the same object. The last
 * two cases call the helpers calcSampleSize and handleResult directly.
 */
package uts.sdk.modules.ytOcr

import android.graphics.Rect
import android.media.ExifInterface
import android.os.Looper
import com.google.mlkit.vision.text.Text
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSCallback
import java.awt.Color
import java.awt.Font
import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecognizeTextTest {
    /**
     * Tests compare recognised lines and fullText against this list, in this order.
     */
    private val drawn = listOf("Hello World 2048", "Quick Brown Fox 365", "Lazy Dog 42")
    /**
     * The glyphs are large enough to stay readable when the 3000-pixel image is decoded at a
     * reduced size.
     */
    private val font = Font(Font.SANS_SERIF, Font.PLAIN, 150)

    // A white 3000x1600 picture with the lines drawn in black; returns where each line's ink lies.
    private fun draw(): Pair<BufferedImage, List<Rect>> {
        val image = BufferedImage(3000, 1600, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 3000, 1600)
        g.color = Color.BLACK
        g.font = font
        val boxes = drawn.mapIndexed { i, line ->
            g.drawString(line, 200, 400 + 400 * i)
            val b = font.createGlyphVector(g.fontRenderContext, line).visualBounds.bounds
            // Rect takes left, top, right and bottom, so the width and height are added to the
            // left and top.
            Rect(200 + b.x, 400 + 400 * i + b.y, 200 + b.x + b.width, 400 + 400 * i + b.y + b.height)
        }
        g.dispose()
        return image to boxes
    }

    /**
     * Every call overwrites the same file, so the image written last wins. By default a fresh
     * drawing is written.
     */
    private fun png(image: BufferedImage = draw().first): File = File("target/ocr-test.png").also { ImageIO.write(image, "png", it) }

    // Calls recognizeTextByJs as the host does and returns the callbacks, in order, once complete came.
    private fun recognize(path: String): List<Pair<String, Any?>> {
        // The list is synchronised because callbacks may arrive on other threads while this thread
        // polls it.
        val calls = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
        fun callback(name: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = calls.add(name to args[0])
        }
        val options = RecognizeTextOptionsJSONObject()
        options.imagePath = path
        options.success = callback("success")
        options.fail = callback("fail")
        options.complete = callback("complete")
        recognizeTextByJs(options)
        // Waits up to a minute. If complete never comes, the size check below fails.
        val end = System.currentTimeMillis() + 60000
        while (calls.none { it.first == "complete" } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(2, calls.size)
        // complete must receive the very object that success or fail got.
        assertSame(calls[0].second, calls[1].second)
        return calls
    }

    private fun success(path: String): OCRSuccess {
        val calls = recognize(path)
        assertEquals("success", calls[0].first)
        return calls[0].second as OCRSuccess
    }

    private fun failCode(path: String): Number {
        val calls = recognize(path)
        assertEquals("fail", calls[0].first)
        return (calls[0].second as OCRFail).errCode
    }

    @Test
    fun largeLocalImageGivesLinesAndBoxesInOriginalPixels() {
        val (image, boxes) = draw()
        val res = success(png(image).absolutePath)
        assertEquals(drawn.joinToString("\n"), res.fullText)
        assertEquals(3000, res.width)
        assertEquals(1600, res.height)
        assertEquals(drawn, res.lines.map { it.text })
        res.lines.forEachIndexed { i, line ->
            assertTrue(line.confidence.toDouble() > 0.5 && line.confidence.toDouble() <= 1)
            val box = boxes[i]
            // Left, top, width and height must each be within 12 pixels of the drawn ink, measured
            // in the 3000x1600 original rather than the decoded size.
            for ((got, want) in listOf(line.left to box.left, line.top to box.top, line.width to box.width(), line.height to box.height())) {
                assertTrue("line $i: $got, drawn $want", Math.abs(got.toInt() - want) <= 12)
            }
        }
    }

    @Test
    fun fileUrlAndRelativePathReachTheSameFile() {
        val file = png()
        assertEquals(drawn.joinToString("\n"), success("file://" + file.absolutePath).fullText)
        assertEquals(drawn.joinToString("\n"), success("target/ocr-test.png").fullText)
    }

    @Test
    fun exifRotatedPhotoIsReadUpright() {
        // Stored turned a quarter to the left; EXIF orientation 6 says to turn it right to view it.
        val upright = draw().first
        // This matrix maps (x, y) to (y, 3000 - x), turning the 3000x1600 picture a quarter to the
        // left into 1600x3000. For example, the top-right corner (3000, 0) lands at (0, 0).
        val turn = AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, upright.width.toDouble())
        val stored = AffineTransformOp(turn, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(upright, BufferedImage(1600, 3000, BufferedImage.TYPE_INT_RGB))
        val file = File("target/ocr-rotated.jpg")
        ImageIO.write(stored, "jpg", file)
        val exif = ExifInterface(file.absolutePath)
        // Only the tag is rewritten and the pixels stay turned, so the expected text is read only
        // if the orientation tag is applied.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        assertEquals(drawn, success(file.absolutePath).lines.map { it.text })
    }

    @Test
    fun remoteImageIsDownloadedOrFails() {
        val bytes = png().readBytes()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/cut.png") {
                // Half the body, then the handler throws and the server drops the connection.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(bytes, 0, bytes.size / 2)
                exchange.responseBody.flush()
                throw IllegalStateException("cut")
            }
            val found = exchange.requestURI.path == "/image.png"
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
            if (found) exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:" + server.address.port
            assertEquals(drawn.joinToString("\n"), success("$base/image.png").fullText)
            // A 404 gives 9010003, and a body cut off mid-transfer gives 9010004.
            assertEquals(9010003, failCode("$base/missing.png"))
            assertEquals(9010004, failCode("$base/cut.png"))
            // Neither the finished download nor the cut one is left in the cache.
            assertEquals(0, RuntimeEnvironment.getApplication().cacheDir.list()!!.count { it.startsWith("yt_ocr_") })
        } finally {
            server.stop(0)
        }
        // The port is freed as soon as it is read, so the connection is refused, which also gives
        // 9010004.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(9010004, failCode("http://127.0.0.1:$closed/image.png"))
    }

    @Test
    fun errorsGoThroughFailThenComplete() {
        // An empty path has its own code, 9010001. A missing file and a file that does not decode
        // as an image both give 9010002.
        assertEquals(9010001, failCode(""))
        assertEquals(9010002, failCode("/no/such/image.png"))
        val notImage = File("target/not-an-image.png")
        notImage.writeText("plain text")
        assertEquals(9010002, failCode(notImage.absolutePath))
    }

    @Test
    fun sampleSizeKeepsTheLongestSideWithinBounds() {
        // The longest side must fit MAX_DECODE_SIDE: 2048 fits at 1 and 2049 needs 2, so the limit
        // is 2048. 5000 needs 4, because 5000 / 2 = 2500 is still too long; the results are powers
        // of two.
        assertEquals(1, calcSampleSize(2048, 100, MAX_DECODE_SIDE))
        assertEquals(2, calcSampleSize(100, 2049, MAX_DECODE_SIDE))
        assertEquals(4, calcSampleSize(5000, 3000, MAX_DECODE_SIDE))
    }

    @Test
    fun boxesScaleBackByTheUntruncatedRatio() {
        val line = Text.Line("a", 0.9f, Rect(10, 20, 110, 70))
        var res: OCRSuccess? = null
        // Recognition is treated as having run on a 1000x800 decoding of a 2500x2000 original. The
        // ratio 2.5 must be kept whole, where an integer quotient would give 2.
        handleResult(RecognizeTextOptions("x", success = { res = it }), Text(listOf(Text.TextBlock(listOf(line)))), 1000, 800, 2500, 2000)
        val item = res!!.lines[0]
        // Rect(10, 20, 110, 70) scaled by 2.5 gives left 25, top 50, width 100 * 2.5 = 250 and
        // height 50 * 2.5 = 125.
        assertEquals(listOf(25, 50, 250, 125), listOf(item.left, item.top, item.width, item.height))
    }
}
