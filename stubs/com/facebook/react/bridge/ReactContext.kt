// Stand-in for React Native's ReactContext: wraps the app's context and holds the native modules.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactContext(base: Context) : ContextWrapper(base) {
  val nativeModules = ArrayList<Any>()

  fun <T : Any> getNativeModule(moduleClass: Class<T>): T? = nativeModules.filterIsInstance(moduleClass).firstOrNull()
}
