/*
 * Boots the app from its manifest under Robolectric and checks the wiring that the push tests rely
 * on. The module found in the React host must share that host's context. Activity, back-press and
 * configuration events must reach the Expo layer. Assertions read fields that the app's lifecycle
 * classes record as side effects rather than calling into those classes.
 */
package com.veltarex.alpha.internal

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.chitupush.VeltarexNativePushModule
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsFromTheManifestWithThePushModule() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(MainApplication::class.java, app.javaClass)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    // AppHost.module finds the module by name, and the cast proves that this name resolves to the
    // push module class.
    val module = AppHost.module() as VeltarexNativePushModule
    assertSame((app as ReactApplication).reactHost.currentReactContext, module.appContext.reactContext)
    assertSame(app, module.appContext.reactContext!!.applicationContext)
  }

  @Test
  fun mainActivityLoadsTheMainComponentThroughExpoWithoutSavedState() {
    // The bundle is handed to create, yet the delegate's loaded state must be null. This shows
    // that the activity drops saved state before it loads the component.
    val saved = Bundle().apply { putString("screen", "old") }
    val activity = Robolectric.buildActivity(MainActivity::class.java).create(saved).get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.mainComponentName)
    assertTrue(wrapper.delegate.loaded)
    assertNull(wrapper.delegate.loadedState)
  }

  @Test
  fun backPressMovesTheTaskToTheBackOnlyOnAndroid11AndLower() {
    // At the test's default SDK level, a back press finishes the activity and leaves the task in
    // place.
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
    assertFalse(shadowOf(current).isTaskMovedToBack)
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to Android 11 (R) for the older-device branch. The finally block restores
    // it, so later tests in the same process see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      older.onBackPressed()
      assertTrue(shadowOf(older).isTaskMovedToBack)
      assertFalse(older.isFinishing)
      // A task that can't be moved falls back to the default handling.
      val notRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(notRoot).setIsTaskRoot(false)
      notRoot.onBackPressed()
      assertTrue(notRoot.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun configurationChangeReachesExpo() {
    val app = RuntimeEnvironment.getApplication()
    // A copy of the current configuration with landscape set. assertSame then checks that this
    // exact object is forwarded, not a copy of it.
    val config = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
  }
}
