package expo.modules.quickcapture

import android.app.Activity
import android.content.Intent
import android.net.Uri
import expo.modules.example.ExampleHost.Companion.attach
import expo.modules.example.ExampleHost.Companion.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuickCaptureModuleTest {
    private val sample = File("src/test/resources/ocr-sample.png").absolutePath

    private fun share(uri: String, type: String) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))

    private fun moduleIn(intent: Intent? = null) =
        attach(QuickCaptureModule(), Robolectric.buildActivity(Activity::class.java, intent).setup().get())

    @Test
    fun isOcrAvailableIsTrue() {
        assertEquals(true, call(moduleIn(), "isOcrAvailable").value)
    }

    @Test
    fun recognizeTextReadsTheImage() {
        assertEquals("Quick brown fox\njumps over", call(moduleIn(), "recognizeText", sample).value)
    }

    @Test
    fun recognizeTextRejectsAnUnreadableFile() {
        assertEquals("ERR_IMAGE_LOAD", call(moduleIn(), "recognizeText", "file:///no/such/image.png").code)
    }

    @Test
    fun recognizeTextDetailsNestsBlocksLinesAndElements() {
        @Suppress("UNCHECKED_CAST")
        val result = call(moduleIn(), "recognizeTextDetails", Uri.fromFile(File(sample)).toString()).value as Map<String, Any?>
        val block = (result["blocks"] as List<Map<String, Any?>>).single()
        val lines = block["lines"] as List<Map<String, Any?>>
        assertEquals(listOf("Quick brown fox", "jumps over"), lines.map { it["text"] })
        val words = lines[0]["elements"] as List<Map<String, Any?>>
        assertEquals(listOf("Quick", "brown", "fox"), words.map { it["text"] })
        val box = words[0]["boundingBox"] as Map<String, Int>
        assertEquals(box.getValue("left") + box.getValue("width"), box.getValue("right"))
        assertEquals(true, box.getValue("left") < (words[1]["boundingBox"] as Map<String, Int>).getValue("left"))
    }

    @Test
    fun getInitialShareIntentGivesASharedImageOnly() {
        assertEquals(
            mapOf("uri" to "content://media/1", "mimeType" to "image/png"),
            call(moduleIn(share("content://media/1", "image/png")), "getInitialShareIntent").value,
        )
        assertNull(call(moduleIn(share("content://media/1", "text/plain")), "getInitialShareIntent").value)
    }

    @Test
    fun clearShareIntentConsumesTheShare() {
        val module = moduleIn(share("content://media/1", "image/png"))
        assertEquals(true, call(module, "clearShareIntent").value)
        assertNull(call(module, "getInitialShareIntent").value)
    }

    @Test
    fun aNewShareIsSentAndShownAfterAnEarlierOneWasCleared() {
        val module = moduleIn(share("content://media/1", "image/png"))
        val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
        module.appContext.eventListener = { name, body -> events += name to body }
        call(module, "clearShareIntent")

        module.definition().onNewIntent!!(share("content://media/2", "image/jpeg"))
        val shared = mapOf("uri" to "content://media/2", "mimeType" to "image/jpeg")
        assertEquals(listOf("onShareIntent" to shared), events)
        assertEquals(shared, call(module, "getInitialShareIntent").value)
    }
}
