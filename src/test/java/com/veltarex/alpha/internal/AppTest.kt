package com.veltarex.alpha.internal

import com.facebook.react.ReactApplication
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.chitupush.VeltarexNativePushModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsFromTheManifestWithThePushModule() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(MainApplication::class.java, app.javaClass)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    val module = AppHost.module() as VeltarexNativePushModule
    assertSame(app, module.appContext.reactContext!!.applicationContext)
    assertSame((app as ReactApplication).reactHost.currentReactContext, module.appContext.reactContext)
  }
}
