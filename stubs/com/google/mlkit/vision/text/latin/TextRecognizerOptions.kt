// Replacement for ML Kit's text recognition, which can't run here: see TextRecognition.kt.
package com.google.mlkit.vision.text.latin

/**
 * Only DEFAULT_OPTIONS exists here, while ML Kit also offers a Builder.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
