// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host shares with its modules; the host sets each member. */
class AppContext {
    /**
     * Settable here, while expo-modules-core exposes these read-only.
     */
    var reactContext: Context? = null
    var currentActivity: Activity? = null

    // Receives what the modules send through Module.sendEvent, as JavaScript would.
    var eventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null
}
