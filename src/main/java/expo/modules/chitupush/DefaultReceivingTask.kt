/*
 * Runs the module's default-receiving setup and resolves with the module's status whether or not
 * setup throws an Exception. A failure is recorded in preferences as PUSH_DEFAULT_RECEIVING, with
 * a status message, instead of being rejected.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

internal class DefaultReceivingTask(
  private val module: VeltarexNativePushModule,
  private val context: Context,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      module.ensureDefaultReceiving(context)
    } catch (exception: Exception) {
      module.prefs(context)
        .edit()
        .putString("lastErrorCode", "PUSH_DEFAULT_RECEIVING")
        .putString("status", "默认接收待同步：${module.safeError(exception)}")
        .commit()
    }
    // Reached on both paths, so callers read the outcome from the status.
    promise.resolve(module.status(context))
  }
}
