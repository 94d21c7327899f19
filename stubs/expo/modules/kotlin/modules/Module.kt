// Stand-in for the Expo modules runtime's Module and ModuleDefinition (expo-modules-core needs
// React Native's native runtime, which can't run here). The definition keeps what a module
// declares, so that a host can call each function by its name and run OnDestroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name: String? = null
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val onDestroy = mutableListOf<() -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Member extensions are picked after members: a body without parameters takes the member.
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinition.AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  // The host's calls: a function by its name with its arguments, and OnDestroy.
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("No function $name"))(args.toList())

  fun destroy() = onDestroy.forEach { it() }
}
