// Stand-in for Expo's host side (the Expo runtime can't run here): the React host built from the
// package list, the activity delegate wrapper and the application lifecycle dispatcher.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  /** Creates the React context and each package's module; an Expo module gets its appContext. */
  fun getDefaultReactHost(context: Context, packageList: List<Class<*>>): ReactHost {
    val reactContext = ReactContext(context)
    packageList.mapTo(reactContext.nativeModules) { type ->
      type.getDeclaredConstructor().newInstance().also { if (it is Module) it.appContext = AppContext(reactContext) }
    }
    return ReactHost(reactContext)
  }
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Only forwards; Expo's wrapper also runs its packages' activity lifecycle listeners.
    delegate.onCreate(savedInstanceState)
  }
}

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
  var lastConfiguration: Configuration? = null

  fun onApplicationCreate(application: Application) {
    // Only records it; Expo hands it to each package's lifecycle listeners.
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}
