// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
package expo.modules.kotlin

/** Settles one JavaScript call: the host hands it in and reads what the module settles it with. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
