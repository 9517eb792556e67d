/*
 * Runs the app as a long-lived JUnit test so that a person can type commands. Each stdin line
 * splits at its first space into a command and a JSON argument, and the outcome prints as one
 * line. Known commands deliver pushes, grant the notification permission, press back or flip
 * orientation. Anything else is called as a module function, with the JSON array as its arguments.
 */
package com.veltarex.alpha.internal

import android.Manifest
import android.content.res.Configuration
import expo.modules.chitupush.PushNativeStore
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (example code, not a test): the app in Robolectric from the manifest, with the
 * push-service stand-in on 127.0.0.1, acting on each line of standard input as the app's
 * JavaScript and the system would. `mvn -q test-compile exec:java` runs it; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started; push service at ${AppHost.pushService.origin}")
    System.`in`.bufferedReader().forEachLine { line ->
      val command = line.trim().substringBefore(' ')
      // A missing argument becomes an empty JSON array, so a bare function name calls the function
      // with no arguments.
      val argument = line.trim().substringAfter(' ', "").ifEmpty { "[]" }
      if (command.isEmpty()) return@forEachLine
      println(
        try {
          when (command) {
            "push" -> if (AppHost.push(JSONObject(argument))) "shown" else "suppressed"
            "allow" -> "allowed".also { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
            "back" -> {
              activity.onBackPressed()
              if (shadowOf(activity).isTaskMovedToBack) "moved to back" else if (activity.isFinishing) "finished" else "stayed"
            }
            "config" -> {
              val config = Configuration(app.resources.configuration)
              // Landscape plus portrait minus the current value swaps the two. From portrait (1)
              // it gives 2 + 1 - 1 = 2, which is landscape.
              config.orientation = Configuration.ORIENTATION_LANDSCAPE + Configuration.ORIENTATION_PORTRAIT - config.orientation
              app.onConfigurationChanged(config)
              "configuration changed"
            }
            else -> {
              // The argument is wrapped in an args field because jsonMap takes an object. This
              // yields the array as a List that can be spread into the call.
              val args = PushNativeStore.jsonMap(JSONObject("{\"args\":$argument}"))["args"] as List<*>
              AppHost.call(command, *args.toTypedArray()).toString()
            }
          }
        } catch (e: Exception) {
          "error ${e.message}"
        },
      )
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Preinstrumented Robolectric jars are turned off unless the property is already set.
      if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
      }
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
