// Stand-in for React Native's application side (the JavaScript runtime and renderer can't run
// here): the delegate, the host, the entry point and the autolinked package list.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.modules.fresco.FrescoModule
import org.json.JSONObject

open class ReactActivityDelegate(val activity: Activity, open val mainComponentName: String?) {
  /** The saved state that the app was loaded with, once onCreate ran. */
  var loadedState: Bundle? = null
  var loaded = false

  open fun onCreate(savedInstanceState: Bundle?) {
    // Only records the state, unlike React Native, which loads the JavaScript app here.
    loadedState = savedInstanceState
    loaded = true
  }
}

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(val currentReactContext: ReactContext?)

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was last loaded with. */
  var loadedReleaseLevel: ReleaseLevel? = null

  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}

/** The autolinking output: the Expo modules that expo-module.config.json names, and Fresco. */
class PackageList(application: Application) {
  /**
   * Module classes from a resource, unlike React Native's generated list of package instances.
   */
  val packages: List<Class<*>>
    get() {
      val text = PackageList::class.java.getResourceAsStream("/expo-module.config.json")!!.reader().use { it.readText() }
      val modules = JSONObject(text).getJSONObject("android").getJSONArray("modules")
      return (0 until modules.length()).map { Class.forName(modules.getString(it)) } + FrescoModule::class.java
    }
}
