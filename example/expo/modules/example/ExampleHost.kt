package expo.modules.example

import android.app.Activity
import android.os.Looper
import expo.modules.apkupdater.ApkUpdaterModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.quickcapture.QuickCaptureModule
import expo.modules.recordingsync.RecordingSyncModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The example: it plays the Expo host's part under Robolectric. It creates the modules, hands them
 * an AppContext with the application and a started Activity, calls their functions by name and
 * prints what comes back. The tests call the modules through the same host.
 *
 * mvn -q test -Dtest=ExampleHost -Dimage=src/test/resources/ocr-sample.png
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun main() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("ApkUpdater.getInstalledAppInfo() -> " + call(attach(ApkUpdaterModule(), activity), "getInstalledAppInfo"))
        System.getProperty("image")?.let { image ->
            println("QuickCapture.recognizeText($image) -> " + call(attach(QuickCaptureModule(), activity), "recognizeText", image))
        }
        println("RecordingSync.getDeviceProfile() -> " + call(attach(RecordingSyncModule(), activity), "getDeviceProfile"))
    }

    /** What JavaScript would receive: the resolved value, or the rejection's code and message. */
    class Settled : Promise {
        private val done = CountDownLatch(1)
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun resolve(value: Any?) {
            this.value = value
            done.countDown()
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
            this.code = code
            this.message = message
            done.countDown()
        }

        // Runs what the modules post to the main thread, such as the text recognizer's listeners,
        // while waiting.
        fun await(): Settled {
            val deadline = System.currentTimeMillis() + 60_000L
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < deadline) { "The call did not settle." }
            }
            return this
        }

        override fun toString() = if (code == null) "$value" else "rejected $code: $message"
    }

    companion object {
        fun <M : Module> attach(module: M, activity: Activity): M {
            // Gives Robolectric's device the primary storage volume that every phone has.
            ShadowEnvironment.addExternalDir("emulated")
            module.appContext = AppContext().apply {
                reactContext = activity.application
                currentActivity = activity
            }
            return module
        }

        fun call(module: Module, name: String, vararg args: Any?): Settled =
            Settled().also { module.definition().functions.getValue(name).call(args.toList(), it) }.await()
    }
}
