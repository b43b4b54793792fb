// Stand-in for the Expo runtime (expo-modules-core), the host program, which can't run here.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.functions.AsyncFunctionComponent

/** What the host reads off a module: its name, its functions by name and its new-intent handler. */
class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, AsyncFunctionComponent>,
    val onNewIntent: ((Intent) -> Unit)?,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, AsyncFunctionComponent>()
    private var onNewIntent: ((Intent) -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    // The real host declares these names to JavaScript; here every sent event goes to the host.
    fun Events(vararg names: String) {}

    fun OnNewIntent(body: (Intent) -> Unit) {
        onNewIntent = body
    }

    // Not generic, so that a lambda without parameters picks this one over the one-parameter form.
    fun AsyncFunction(name: String, body: () -> Any?) = add(name, 0) { body() }

    /**
     * Arguments are cast unchecked and not converted from JavaScript values as Expo does, so a
     * wrong type fails only where the body uses it, and a missing argument throws an index error.
     */
    fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = add(name, 1) { body(it[0] as P0) }

    fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
        add(name, 2) { body(it[0] as P0, it[1] as P1) }

    fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
        add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
        add(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

    fun <R, P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
        add(name, 5) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

    private fun add(name: String, arity: Int, body: (List<Any?>) -> Any?) =
        AsyncFunctionComponent(arity, body).also { functions[name] = it }

    fun build() = ModuleDefinitionData(name, functions, onNewIntent)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
