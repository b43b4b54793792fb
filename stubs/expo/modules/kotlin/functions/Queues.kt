// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
package expo.modules.kotlin.functions

/**
 * Expo also defines DEFAULT.
 */
enum class Queues {
    MAIN,
}
