// Stand-in for Expo's module API: a module, its app context, and its definition (Name and
// AsyncFunction with 0 to 3 arguments before the Promise).
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.Promise

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  /** Each async function by name, called with JavaScript's arguments and a promise. */
  val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // A missing argument becomes null and casts go unchecked, unlike Expo, which rejects a wrong
    // argument count or type.
    functions[name] = { args, promise -> body(args.getOrNull(0) as P0, promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, promise) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2, promise) }
  }
}
