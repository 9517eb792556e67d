/*
 * Clears Fresco's image caches through the React Native bridge and resolves empty. A missing React
 * context or Fresco module fails the check and rejects with CACHE_CLEAR.
 */
package expo.modules.chitupush

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.fresco.FrescoModule

import expo.modules.kotlin.Promise

internal class ClearCacheTask(
  private val module: VeltarexNativePushModule,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      // The safe cast gives null instead of throwing when no React context is attached, and the
      // check below turns that into a rejection.
      val react = module.appContext.reactContext as? ReactContext
      val fresco = react?.getNativeModule(FrescoModule::class.java)
      checkNotNull(fresco) { "图片缓存暂时无法清理" }
      fresco.clearSensitiveData()
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("CACHE_CLEAR", "缓存清理未完成，请重试", exception)
    }
  }
}
