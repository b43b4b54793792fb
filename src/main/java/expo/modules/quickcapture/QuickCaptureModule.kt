/*
 * Exposes on-device ML Kit text recognition and image share-intent handling to JavaScript as the
 * "QuickCapture" Expo module. For OCR, a path is turned into a Uri and then an InputImage, a fresh
 * recognizer processes it, and the promise is settled from the task listeners. For sharing,
 * getInitialShareIntent reads the current activity's intent, clearShareIntent records its URI in
 * consumedInitialUri and strips the share data, and OnNewIntent replaces the activity intent,
 * resets that marker and emits onShareIntent. JS should call clearShareIntent after handling a
 * share, or getInitialShareIntent keeps returning the same image.
 */
package expo.modules.quickcapture

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class QuickCaptureModule : Module() {
    // URI of the initial share intent that JS has already consumed via clearShareIntent
    private var consumedInitialUri: String? = null

    override fun definition() = ModuleDefinition {
        Name("QuickCapture")

        Events("onShareIntent")

        // Fires when the running activity receives a new intent; all filtering happens in
        // handleIncomingIntent.
        OnNewIntent { intent ->
            handleIncomingIntent(intent)
        }

        AsyncFunction("isOcrAvailable") {
            // Resolves true unconditionally; nothing about the recognizer is checked here.
            true
        }

        AsyncFunction("recognizeText") { path: String, promise: Promise ->
            val context = appContext.reactContext
            // Rejects before any image loading so later steps can rely on a non-null context.
            if (context == null) {
                promise.reject("ERR_NO_CONTEXT", "React context is unavailable", null)
                return@AsyncFunction
            }

            try {
                val image = InputImage.fromFilePath(
                    context,
                    if (path.startsWith("content://") || path.startsWith("file://"))
                        Uri.parse(path)
                    else
                        Uri.fromFile(File(path))
                )
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                // process runs asynchronously, so the AsyncFunction body returns first and the
                // promise is settled only by the success or failure listener.
                recognizer
                    .process(image)
                    .addOnSuccessListener { result: Text ->
                        promise.resolve(result.text)
                    }
                    .addOnFailureListener { error: Exception ->
                        promise.reject("ERR_OCR_FAILED", error.localizedMessage ?: "Failed to extract text from image", error)
                    }
                    // Each call gets its own client, which is closed once its result is in.
                    .addOnCompleteListener { recognizer.close() }
            } catch (error: Exception) {
                // Catches only synchronous failures such as image loading; recognition errors
                // arrive through the failure listener as ERR_OCR_FAILED.
                promise.reject("ERR_IMAGE_LOAD", error.localizedMessage ?: "Could not load image file", error)
            }
        }

        AsyncFunction("recognizeTextDetails") { path: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("ERR_NO_CONTEXT", "React context is unavailable", null)
                return@AsyncFunction
            }

            try {
                // Path resolution matches recognizeText, so both functions accept the same inputs.
                val image = InputImage.fromFilePath(
                    context,
                    if (path.startsWith("content://") || path.startsWith("file://"))
                        Uri.parse(path)
                    else
                        Uri.fromFile(File(path))
                )
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                recognizer
                    .process(image)
                    .addOnSuccessListener { result: Text ->
                        val blocks = mutableListOf<Map<String, Any?>>()

                        // Mirrors ML Kit's block, line and element hierarchy as nested maps: each
                        // block has text, an optional boundingBox and lines, and each line has
                        // text, an optional boundingBox and elements.
                        result.textBlocks.forEach { block ->
                            val lines = mutableListOf<Map<String, Any?>>()
                            block.lines.forEach { line ->
                                val elements = mutableListOf<Map<String, Any?>>()
                                line.elements.forEach { element ->
                                    val elRect = element.boundingBox
                                    val elMap = mutableMapOf<String, Any?>("text" to element.text)
                                    // The boundingBox key is left out when ML Kit gives no box.
                                    // Otherwise width and height come from the Rect, so left 10
                                    // and right 110 give width 100.
                                    if (elRect != null) {
                                        elMap["boundingBox"] = mapOf(
                                            "left" to elRect.left,
                                            "top" to elRect.top,
                                            "right" to elRect.right,
                                            "bottom" to elRect.bottom,
                                            "width" to elRect.width(),
                                            "height" to elRect.height()
                                        )
                                    }
                                    elements.add(elMap)
                                }
                                val lineRect = line.boundingBox
                                val lineMap = mutableMapOf<String, Any?>("text" to line.text)
                                if (lineRect != null) {
                                    lineMap["boundingBox"] = mapOf(
                                        "left" to lineRect.left,
                                        "top" to lineRect.top,
                                        "right" to lineRect.right,
                                        "bottom" to lineRect.bottom,
                                        "width" to lineRect.width(),
                                        "height" to lineRect.height()
                                    )
                                }
                                // Set whether or not a box exists, so every line map has an
                                // elements list, possibly empty.
                                lineMap["elements"] = elements
                                lines.add(lineMap)
                            }

                            val blockRect = block.boundingBox
                            val blockMap = mutableMapOf<String, Any?>("text" to block.text)
                            if (blockRect != null) {
                                blockMap["boundingBox"] = mapOf(
                                    "left" to blockRect.left,
                                    "top" to blockRect.top,
                                    "right" to blockRect.right,
                                    "bottom" to blockRect.bottom,
                                    "width" to blockRect.width(),
                                    "height" to blockRect.height()
                                )
                            }
                            blockMap["lines"] = lines
                            blocks.add(blockMap)
                        }

                        // The top-level text is ML Kit's full recognized string, alongside the
                        // structured blocks.
                        promise.resolve(
                            mapOf(
                                "text" to result.text,
                                "blocks" to blocks
                            )
                        )
                    }
                    .addOnFailureListener { error: Exception ->
                        promise.reject("ERR_OCR_FAILED", error.localizedMessage ?: "Failed to extract text from image", error)
                    }
                    // Each call gets its own client, which is closed once its result is in.
                    .addOnCompleteListener { recognizer.close() }
            } catch (error: Exception) {
                promise.reject("ERR_IMAGE_LOAD", error.localizedMessage ?: "Could not load image file", error)
            }
        }

        AsyncFunction("getInitialShareIntent") {
            val activity = appContext.currentActivity
            val intent = activity?.intent
            // A null activity or intent makes the action null, so this also covers apps started
            // without a share.
            if (intent?.action != Intent.ACTION_SEND) {
                return@AsyncFunction null
            }

            // A missing MIME type becomes "", which fails the image/ check below.
            val type = intent.type ?: ""
            if (!type.startsWith("image/")) {
                return@AsyncFunction null
            }

            val streamUri = getStreamUriFromIntent(intent) ?: return@AsyncFunction null

            // Suppresses a share that JS has already cleared, so the same initial intent is not
            // reported twice.
            if (streamUri.toString() == consumedInitialUri) {
                return@AsyncFunction null
            }

            return@AsyncFunction mapOf(
                "uri" to streamUri.toString(),
                "mimeType" to type
            )
        }

        // Returns true even when there is no activity or no share intent to clear.
        AsyncFunction("clearShareIntent") {
            val activity = appContext.currentActivity
            activity?.intent?.let { intent ->
                if (intent.action == Intent.ACTION_SEND) {
                    // The URI must be read before EXTRA_STREAM is removed, because
                    // getStreamUriFromIntent reads that extra.
                    val uri = getStreamUriFromIntent(intent)
                    if (uri != null) {
                        consumedInitialUri = uri.toString()
                    }
                    // Clearing the action makes later getInitialShareIntent calls return null for
                    // this intent at the first check.
                    intent.action = null
                    intent.removeExtra(Intent.EXTRA_STREAM)
                }
            }
            return@AsyncFunction true
        }
    }

    /**
     * Applies the same filters as getInitialShareIntent: SEND action, an image/ type and a stream
     * Uri.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val type = intent.type ?: return
        if (!type.startsWith("image/")) return

        val streamUri = getStreamUriFromIntent(intent) ?: return

        val activity = appContext.currentActivity
        // Storing the new intent on the activity lets later getInitialShareIntent calls see it.
        // Resetting the marker means that if a.jpg was cleared and then shared again, it is no
        // longer suppressed.
        activity?.intent = intent
        consumedInitialUri = null

        sendEvent(
            "onShareIntent",
            mapOf(
                "uri" to streamUri.toString(),
                "mimeType" to type
            )
        )
    }

    /**
     * On SDK 33 and later the typed overload is used; older versions use the deprecated untyped
     * call, which the annotation covers. Both return null when EXTRA_STREAM is absent.
     */
    @Suppress("DEPRECATION")
    private fun getStreamUriFromIntent(intent: Intent): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
    }
}
