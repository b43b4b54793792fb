// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

/** One function that JavaScript calls by name; the host calls it with its arguments and a Promise. */
class AsyncFunctionComponent(
    private val arity: Int,
    private val body: (List<Any?>) -> Any?,
) {
    private var queue: Queues? = null

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }

    fun call(args: List<Any?>, promise: Promise) {
        val run = Runnable {
            try {
                // A body that takes the promise as its last parameter settles it itself.
                if (arity == args.size + 1) body(args + promise) else promise.resolve(body(args))
            } catch (error: Exception) {
                promise.reject("ERR_FUNCTION_CALL", error.message, error)
            }
        }
        if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post(run)
        } else {
            // Without MAIN, the body runs on the calling thread, while Expo runs async functions
            // on a background queue.
            run.run()
        }
    }
}
