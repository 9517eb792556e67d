/*
 * Drives the running test app from outside. Functions are looked up by name among the React host's
 * native modules and called with a Settlement that blocks until they settle. Pushes go through the
 * notification extension named in the manifest metadata. Both paths touch pushService first, so
 * its origin property is set before the app sends any request.
 */
package com.veltarex.alpha.internal

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.facebook.react.ReactApplication
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import expo.modules.chitupush.PushNativeStore
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import pushservice.PushService

/**
 * The host's part for the tests and the start, as the app's JavaScript and OneSignal do it: calls a
 * module function by name with a promise, and delivers a push to the extension the manifest names.
 */
object AppHost {
  /** The push-service stand-in on 127.0.0.1, which the app reaches through its origin setting. */
  val pushService by lazy { PushService().also { System.setProperty("veltarex.push.origin", it.origin) } }

  /**
   * A promise that records every resolve or reject. The settlements count lets a test check that a
   * function settled exactly once, and await blocks the calling thread on a one-shot latch.
   */
  class Settlement : Promise {
    private val settled = CountDownLatch(1)
    var settlements = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      settlements++
      settled.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      this.code = code
      this.message = message
      settlements++
      settled.countDown()
    }

    /**
     * Throws IllegalStateException when nothing settles within 30 seconds. It returns this
     * Settlement so that calls can chain on the result.
     */
    fun await() = apply { check(settled.await(30, TimeUnit.SECONDS)) { "the promise never settled" } }

    /**
     * Wraps the resolved value in a one-element JSON array and strips the brackets. A string
     * therefore prints quoted and a map prints as an object, while a reject prints its code and
     * message.
     */
    override fun toString() = if (code == null) "resolve ${JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")}" else "reject $code $message"
  }

  /** A registration id of the form the module and the push service accept. */
  const val REGISTRATION_ID = "8f14e45f-ceea-467f-a8f4-0b3c8d5a9e21"

  fun prefs(): SharedPreferences = PushNativeStore.preferences(RuntimeEnvironment.getApplication())

  /** This device as the push service keeps it, by the app's device credential. */
  fun device() = synchronized(pushService) { pushService.devices[prefs().getString("credential", "")] }

  /** Signs in as one of the push service's members (see stubs/pushservice/members.properties). */
  fun signIn(token: String = "member-token-1001", userId: String = "member-1001") = call("setMemberSession", token, userId)

  /** The module as JavaScript's requireNativeModule finds it: by its Name, in the React host. */
  fun module(): Module {
    pushService
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    return host.currentReactContext!!.nativeModules.filterIsInstance<Module>().first { it.definition().name == "VeltarexNativePush" }
  }

  fun call(function: String, vararg args: Any?): Settlement {
    val promise = Settlement()
    try {
      // The definition receives its arguments as a list. A wrong argument type shows up as
      // ClassCastException, which becomes an ERR_ARGUMENTS reject that tests can assert on.
      module().definition().functions.getValue(function)(args.toList(), promise)
    } catch (e: ClassCastException) {
      promise.reject("ERR_ARGUMENTS", e.message, e)
    }
    return promise.await()
  }

  /** Delivers a push with this additional data; true when the extension lets it show. */
  fun push(data: JSONObject?): Boolean {
    pushService
    val app = RuntimeEnvironment.getApplication()
    val name = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
      .metaData.getString("com.onesignal.NotificationServiceExtension")
    // The extension is built fresh by reflection for each push, so it needs a public no-argument
    // constructor.
    val extension = Class.forName(name!!).getDeclaredConstructor().newInstance() as INotificationServiceExtension
    // Stays true unless the extension calls preventDefault, which is how it suppresses display.
    var shown = true
    extension.onNotificationReceived(object : INotificationReceivedEvent {
      override val context: Context = app
      override val notification = object : INotification {
        override val additionalData = data
      }

      override fun preventDefault() {
        shown = false
      }
    })
    return shown
  }
}
