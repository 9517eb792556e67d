// Stand-in for React Native's Fresco image module: an in-memory image cache.
package com.facebook.react.modules.fresco

class FrescoModule {
  val imageCache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

  fun clearSensitiveData() = imageCache.clear()
}
