// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    // The host sets it before it calls the module.
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>?) {
        appContext.eventListener?.invoke(name, body)
    }
}
