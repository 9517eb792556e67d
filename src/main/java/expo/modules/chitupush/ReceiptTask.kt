/*
 * Reports a receipt for the given id and stage through PushNativeStore and resolves empty. A
 * failure rejects with PUSH_RECEIPT and the module's safeError text.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

internal class ReceiptTask(
  private val context: Context,
  private val id: String,
  private val stage: String,
  private val promise: Promise,
  private val module: VeltarexNativePushModule,
) : Runnable {
  override fun run() {
    try {
      PushNativeStore.reportReceipt(context, id, stage)
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("PUSH_RECEIPT", module.safeError(exception), exception)
    }
  }
}
