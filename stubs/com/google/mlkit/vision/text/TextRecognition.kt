// Replacement for ML Kit's text recognition, which can't run here: it hands recognition to
// Debian's tesseract and returns the real play-services Task.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    /**
     * The options are ignored and every call returns a new client, while ML Kit chooses its script
     * model from the options type.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(recognize(image.bytes))
            } catch (error: Exception) {
                source.setException(error)
            }
        }
        return source.task
    }

    // Each process call runs its own tesseract, so a client holds nothing to release.
    fun close() {}

    private fun recognize(bytes: ByteArray): Text {
        val input = File.createTempFile("ocr", ".img")
        try {
            input.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", input.path, "stdout", "tsv").start()
            val rows = process.inputStream.bufferedReader().readLines()
            val errors = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("Text recognition failed: ${errors.trim()}")
            return parse(rows)
        } finally {
            input.delete()
        }
    }

    // tesseract's TSV rows: level (2 block, 4 line, 5 word), page, block, paragraph, line and word
    // numbers, left, top, width, height, confidence, text. Rows come in reading order, so each
    // line belongs to the last block and each word to the last line.
    private fun parse(rows: List<String>): Text {
        val blocks = mutableListOf<Pair<Rect, MutableList<Pair<Rect, MutableList<Text.Element>>>>>()
        for (row in rows.drop(1)) {
            val cells = row.split('\t')
            if (cells.size < 12) continue
            val (left, top, width, height) = cells.subList(6, 10).map { it.toInt() }
            val box = Rect(left, top, left + width, top + height)
            when (cells[0]) {
                "2" -> blocks += box to mutableListOf()
                "4" -> blocks.last().second += box to mutableListOf()
                "5" -> if (cells[11].isNotBlank()) blocks.last().second.last().second += Text.Element(cells[11], box)
            }
        }
        val textBlocks = blocks.map { (blockBox, lines) ->
            val textLines = lines.filter { it.second.isNotEmpty() }.map { (lineBox, words) ->
                Text.Line(words.joinToString(" ") { it.text }, lineBox, words)
            }
            Text.TextBlock(textLines.joinToString("\n") { it.text }, blockBox, textLines)
        }.filter { it.lines.isNotEmpty() }
        return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    private companion object {
        val executor = Executors.newCachedThreadPool()
    }
}
