/*
 * Collects the module's diagnostics and resolves them converted through jsonMap. On failure it
 * stores PUSH_DIAGNOSTICS as the last error code, then rejects with the module's safeError text.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

internal class DiagnosticsTask(
  private val promise: Promise,
  private val module: VeltarexNativePushModule,
  private val context: Context,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(PushNativeStore.jsonMap(module.diagnostics(context)))
    } catch (exception: Exception) {
      module.prefs(context).edit().putString("lastErrorCode", "PUSH_DIAGNOSTICS").commit()
      promise.reject("PUSH_DIAGNOSTICS", module.safeError(exception), exception)
    }
  }
}
