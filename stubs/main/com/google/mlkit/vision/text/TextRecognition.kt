// Replacement for ML Kit text recognition (com.google.mlkit:text-recognition-chinese), served only
// from Google's own repository. Recognition is handed on to Debian's tesseract command: the bitmap,
// turned upright, is written to a PNG and each line tesseract prints becomes a line of Text, each
// paragraph a block.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String)
}

class TextRecognizer internal constructor(private val options: ChineseTextRecognizerOptions) {
    fun process(image: InputImage): Task<Text> {
        val upright = Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        val file = File.createTempFile("ocr", ".png")
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Task<Text>().runInBackground {
            try {
                val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", options.languages).start()
                val output = process.inputStream.bufferedReader().readText()
                val error = process.errorStream.bufferedReader().readText()
                check(process.waitFor() == 0) { "tesseract failed: $error" }
                Text(output.split(Regex("\\n\\s*\\n")).map { block ->
                    Text.TextBlock(block.lines().filter(String::isNotBlank).map(Text::Line))
                }.filter { it.lines.isNotEmpty() })
            } finally {
                file.delete()
            }
        }
    }

    fun close() = Unit
}

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer(options)
}
