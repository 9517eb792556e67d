/*
 * Sends a server test request, then resolves with fresh diagnostics converted through jsonMap. If
 * either step throws, it rejects with PUSH_TEST and the module's safeError text.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

import org.json.JSONObject

internal class PushTestTask(
  private val context: Context,
  private val promise: Promise,
  private val module: VeltarexNativePushModule,
) : Runnable {
  override fun run() {
    try {
      PushNativeStore.request(context, "test", JSONObject())
      promise.resolve(PushNativeStore.jsonMap(module.diagnostics(context)))
    } catch (exception: Exception) {
      promise.reject("PUSH_TEST", module.safeError(exception), exception)
    }
  }
}
