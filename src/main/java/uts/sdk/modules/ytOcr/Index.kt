package uts.sdk.modules.ytOcr

import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The longest side allowed for the decoded bitmap; for example, a 4000x3000 photo decodes at
 * sample size 2, giving about 2000x1500.
 */
val MAX_DECODE_SIDE = 2048

// ===== 工具函数：失败 + 成功回调 =====

fun fail(options: RecognizeTextOptions, code: Number, msg: String) {
    // errMsg and detail both receive the same message.
    val failObj = OCRFail(code, msg, msg)
    options.fail?.invoke(failObj)
    // complete gets the same object that fail got, and is called after it; each callback is
    // optional and skipped when null.
    options.complete?.invoke(failObj)
}

fun success(options: RecognizeTextOptions, res: OCRSuccess) {
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

// ===== 入口函数 =====

fun recognizeText(options: RecognizeTextOptions) {
    val imagePath = options.imagePath
    if (imagePath.isEmpty()) {
        fail(options, 9010001, "imagePath 不能为空")
    } else {
        // Everything past the empty-path check runs later on the io dispatcher, so recognizeText
        // returns at once; only the empty-path failure is reported before it returns.
        UTSAndroid.getDispatcher("io").async(fun (_): Unit {
            doRecognize(options, imagePath)
        }, null)
    }
}

// ===== 识别主流程 =====

fun doRecognize(options: RecognizeTextOptions, path: String) {
    try {
        var localPath = ""
        val remote = path.startsWith("http://") || path.startsWith("https://")

        // 1. 远程 URL：下载到本地缓存
        if (remote) {
            localPath = downloadImage(path)
            // downloadImage returns an empty string only for a non-200 status; network exceptions
            // it throws skip this branch and end in the outer catch with 9010004.
            if (localPath.isEmpty()) {
                fail(options, 9010003, "图片下载失败: " + path)
                return
            }
        } else {
            // 2. 本地路径：file:// 前缀移除 + 绝对路径转换
            localPath = resolveLocalPath(path)
        }

        // 3. 最终校验文件
        if (localPath.isEmpty() || !File(localPath).exists()) {
            // Code 9010002 covers both a missing file here and an undecodable image in
            // recognizeLocalFile.
            fail(options, 9010002, "图片文件不存在: " + path)
            return
        }

        // 4. 调用 ML Kit
        try {
            recognizeLocalFile(localPath, options)
        } finally {
            // A downloaded copy is decoded by now and leaves the cache.
            if (remote) File(localPath).delete()
        }
    } catch (e: Throwable) {
        // Catches anything thrown up to the start of the ML Kit task; errors from the asynchronous
        // recognition itself arrive later through the failure listener, not here.
        fail(options, 9010004, "OCR 处理异常: " + e.message)
    }
}

// 处理本地路径
fun resolveLocalPath(path: String): String {
    var p = path
    if (p.startsWith("file://")) {
        p = p.substring(7)
    }
    // 补全相对路径为绝对路径
    val full = UTSAndroid.convert2AbsFullPath(p) ?: p
    // If the conversion yields null or an empty string, the stripped path is used as is.
    return if (full.isNotEmpty()) full else p
}

// 下载远程图片到 cacheDir，返回本地绝对路径；失败返回空字符串
fun downloadImage(url: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    // Timeouts are in milliseconds: 10 s to connect, 20 s for each read.
    conn.connectTimeout = 10000
    conn.readTimeout = 20000
    conn.requestMethod = "GET"
    conn.connect()
    // Only status 200 is accepted; any other code, such as 404 or 204, returns an empty string
    // with no file created.
    if (conn.responseCode != 200) {
        conn.disconnect()
        return ""
    }

    val inputStream = conn.getInputStream()
    val cacheDir = UTSAndroid.getAppContext()!!.getCacheDir()
    // The .jpg suffix is fixed whatever the content; BitmapFactory later detects the format from
    // the bytes, not the name.
    val cached = File(cacheDir.absolutePath, "yt_ocr_" + Date.now().toString(10) + ".jpg")
    val output = FileOutputStream(cached)

    // The whole body is collected in memory first, so the cache file gets written only after the
    // stream has been fully read.
    val buf = ByteArrayOutputStream()
    try {
        var b = inputStream.read()
        while (b != -1) {
            buf.write(b)
            b = inputStream.read()
        }
        output.write(buf.toByteArray())
        output.flush()
    } catch (e: Throwable) {
        // A read that fails midway leaves no partial file behind.
        cached.delete()
        throw e
    } finally {
        // Runs on success and failure alike, so the connection and all three streams are closed
        // before the path is returned or the exception propagates.
        output.close()
        buf.close()
        inputStream.close()
        conn.disconnect()
    }

    return cached.getAbsolutePath()
}

// 调用 ML Kit 识别本地文件（异步回调）
fun recognizeLocalFile(absPath: String, options: RecognizeTextOptions) {
    // 读取 EXIF 旋转角度（读取失败时默认 0°）
    var rotationDegrees = 0
    try {
        val exif = ExifInterface(absPath)
        // A missing tag reads as ORIENTATION_NORMAL; flip and transpose values match no branch and
        // stay at 0°.
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotationDegrees = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotationDegrees = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotationDegrees = 270
        }
    } catch (e: Throwable) {
        // 读取 EXIF 失败时降级为 0°
    }

    val boundsOptions = BitmapFactory.Options()
    boundsOptions.inJustDecodeBounds = true
    // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are allocated;
    // a file the decoder cannot read leaves them non-positive, which the check below treats as
    // failure.
    BitmapFactory.decodeFile(absPath, boundsOptions)

    val rawWidth = boundsOptions.outWidth
    val rawHeight = boundsOptions.outHeight
    if (rawWidth <= 0 || rawHeight <= 0) {
        fail(options, 9010002, "图片解码失败: " + absPath)
        return
    }

    // 计算最优采样率
    val decodeOptions = BitmapFactory.Options()
    decodeOptions.inSampleSize = calcSampleSize(rawWidth, rawHeight, MAX_DECODE_SIDE)
    // May still return null, for example when the content cannot be decoded at full read.
    val sampledBitmap = BitmapFactory.decodeFile(absPath, decodeOptions)
    if (sampledBitmap == null) {
        fail(options, 9010002, "图片解码失败: " + absPath)
        return
    }

    // 中文识别模型
    val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    // InputImage 传入 sampledBitmap 和 EXIF 旋转角度
    val image = InputImage.fromBitmap(sampledBitmap, rotationDegrees)

    // 识别结果通过具名监听器异步回调
    val task = recognizer.process(image)
    // The original rawWidth and rawHeight go along with the sampled bitmap, so the two sizes can
    // be compared when results arrive.
    task.addOnSuccessListener(RecognizeSuccessListener(options, sampledBitmap, rawWidth, rawHeight, recognizer))
    task.addOnFailureListener(RecognizeFailureListener(options, recognizer))
}

// 计算采样率：2的幂次方，确保宽高都不超过 maxSide
fun calcSampleSize(width: Int, height: Int, maxSide: Int): Int {
    val longest = if (width > height) width else height
    var sampleSize = 1
    // Integer division, doubling until the longest side fits: 4000 gives 4000/1 > 2048, then
    // 4000/2 = 2000, so 2; a side of exactly 2048 stays at 1.
    while (longest / sampleSize > maxSide) sampleSize *= 2
    return sampleSize
}

// 解析识别结果，坐标从采样图还原到原图尺寸
fun handleResult(options: RecognizeTextOptions, text: Text, bmpW: Number, bmpH: Number, srcW: Number, srcH: Number) {
    val fullText = text.getText()
    val lines = UTSArray<OCRLineItem>()
    // With a 4000-wide original sampled to 2000, sx is 2, so a box left of 100 in the bitmap is
    // reported as 200.
    val sx = if (bmpW > 0) srcW / bmpW else 1  // x 轴缩放比（原图 / 采样图）
    val sy = if (bmpH > 0) srcH / bmpH else 1  // y 轴缩放比

    text.getTextBlocks().forEach(fun (block) {
        block.getLines().forEach(fun (line) {
            // Confidence starts at -1 and position and size at 0; confidence is overwritten on the
            // next line, and the box fields stay 0 when the line has no bounding box.
            val item = OCRLineItem(line.getText(), -1, 0, 0, 0, 0)
            item.confidence = line.getConfidence()
            val box = line.getBoundingBox()
            if (box != null) {
                item.left = Math.round(box.left * sx)
                item.top = Math.round(box.top * sy)
                item.width = Math.round((box.right - box.left) * sx)
                item.height = Math.round((box.bottom - box.top) * sy)
            }
            lines.push(item)
        })
    })

    // Width and height reported are those of the original image, matching the scaled coordinates.
    success(options, OCRSuccess(fullText, lines, srcW, srcH))
}

// ===== JS 导出函数 =====

fun recognizeTextByJs(options: RecognizeTextOptionsJSONObject) {
    // Wraps the JSON options in typed options whose callbacks forward to the JS ones, skipping any
    // that JS left unset.
    recognizeText(RecognizeTextOptions(
        imagePath = options.imagePath,
        success = fun(success) {
            options.success?.invoke(success)
        },
        fail = fun(fail) {
            options.fail?.invoke(fail)
        },
        complete = fun(complete) {
            options.complete?.invoke(complete)
        },
    ))
}
