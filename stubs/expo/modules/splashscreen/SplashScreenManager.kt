// Stand-in for Expo's splash screen: remembers the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
