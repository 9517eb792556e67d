/*
 * Runs default-receiving setup with the second argument set to true and resolves empty. If setup
 * throws, it rejects with MEMBER_PUSH.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

internal class MemberPushTask(
  private val module: VeltarexNativePushModule,
  private val context: Context,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      module.ensureDefaultReceiving(context, true)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("MEMBER_PUSH", "账号推送绑定暂不可用", error)
    }
  }
}
