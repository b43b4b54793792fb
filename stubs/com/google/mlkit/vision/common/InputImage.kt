// Replacement for ML Kit's text recognition, which can't run here: see TextRecognition.kt.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * Holds only the file's undecoded bytes, while ML Kit's InputImage decodes a bitmap and reports
 * width, height and rotation.
 */
class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        // Reads the whole image at once, so an unreadable file fails here as it does in ML Kit.
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage =
            context.contentResolver.openInputStream(imageUri)?.use { InputImage(it.readBytes()) }
                ?: throw IOException("Could not open $imageUri")
    }
}
