/*
 * Calls each module function by name through AppHost, as the JavaScript side would. It checks the
 * settlement along with the preferences, notification channels and push-service state that the
 * call leaves behind. Functions that return a status resolve with a map, which status() reads.
 * Errors show up as reject codes such as MEMBER_STORAGE or PUSH_TEST, and service state is read
 * under the service's lock.
 */
package expo.modules.chitupush

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.facebook.react.ReactApplication
import com.facebook.react.modules.fresco.FrescoModule
import com.veltarex.alpha.internal.AppHost
import com.veltarex.alpha.internal.AppHost.REGISTRATION_ID
import com.veltarex.alpha.internal.AppHost.call
import com.veltarex.alpha.internal.AppHost.device
import com.veltarex.alpha.internal.AppHost.prefs
import com.veltarex.alpha.internal.AppHost.pushService
import com.veltarex.alpha.internal.AppHost.signIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a module function, each called by name through the host as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class PushModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun status(settlement: AppHost.Settlement) = settlement.value as Map<*, *>

  @Test
  fun getMemberSessionGivesTheStoredToken() {
    // When nothing is stored, the call resolves with null rather than rejecting.
    assertNull(call("getMemberSession").value)
    MemberTokenStore.write(app, "member-token-1001")
    assertEquals("member-token-1001", call("getMemberSession").value)
  }

  @Test
  fun setMemberSessionSwitchesTheAccount() {
    val result = signIn()
    assertNull(result.code)
    assertEquals("member-token-1001", MemberTokenStore.read(app))
    assertEquals("member-1001", prefs().getString("activeMemberId", null))
    // A new account starts with receiving off and a pending disable. syncMemberAccount below turns
    // receiving back on.
    assertFalse(prefs().getBoolean("onesignal_enabled", true))
    assertTrue(prefs().getBoolean("pendingDisable", false))
    // A refreshed token for the same member keeps its receiving on.
    call("syncMemberAccount")
    call("setMemberSession", "member-token-1001-refreshed", "member-1001")
    assertEquals("member-token-1001-refreshed", MemberTokenStore.read(app))
    assertTrue(prefs().getBoolean("onesignal_enabled", false))
    // An id with a space and punctuation is refused with MEMBER_STORAGE.
    assertEquals("MEMBER_STORAGE", call("setMemberSession", "member-token-1002", "bad id!").code)
  }

  @Test
  fun syncMemberAccountBindsTheMemberAndTurnsReceivingOn() {
    signIn()
    assertNull(call("syncMemberAccount").code)
    assertTrue(prefs().getBoolean("onesignal_enabled", false))
    assertEquals("member-1001", device()!!.userId)
    // The server answers for another member than the app signed in.
    signIn("member-token-1002", "member-1001")
    assertEquals("MEMBER_PUSH", call("syncMemberAccount").code)
  }

  @Test
  fun clearAppCachesEmptiesTheCachesAndSettlesOnce() {
    File(app.cacheDir, "page.json").writeText("{}")
    File(app.codeCacheDir, "bundle").writeText("code")
    val fresco = (app as ReactApplication).reactHost.currentReactContext!!.getNativeModule(FrescoModule::class.java)!!
    fresco.imageCache["avatar"] = ByteArray(4)
    val result = call("clearAppCaches")
    call("getDiagnostics") // runs after the clearing on the same queue
    // Exactly one settlement shows that the clearing neither resolves twice nor resolves and then
    // rejects when its work finishes.
    assertEquals(1, result.settlements)
    assertNull(result.code)
    assertEquals(0, app.cacheDir.listFiles()!!.size)
    assertEquals(0, app.codeCacheDir.listFiles()!!.size)
    assertTrue(fresco.imageCache.isEmpty())
  }

  @Test
  fun getLocalStatusMakesChannelsOnlyWhenPushIsOn() {
    val manager = app.getSystemService(NotificationManager::class.java)
    // With receiving off, reading the status must not create the veltarex_calls channel. Once
    // receiving is on, the same call creates it.
    assertEquals(false, status(call("getLocalStatus"))["enabled"])
    assertNull(manager.getNotificationChannel("veltarex_calls"))
    prefs().edit().putBoolean("onesignal_enabled", true).commit()
    assertEquals(true, status(call("getLocalStatus"))["enabled"])
    assertNotNull(manager.getNotificationChannel("veltarex_calls"))
  }

  @Test
  fun ensureDefaultReceivingTurnsReceivingOnForTheMember() {
    signIn()
    // ensureDefaultReceiving turns receiving on and also binds the device on the service to the
    // signed-in member.
    val status = status(call("ensureDefaultReceiving"))
    assertEquals(true, status["enabled"])
    assertEquals("member-1001", device()!!.userId)
  }

  @Test
  fun markDecisionStoresTheChoice() {
    assertEquals("declined", status(call("markDecision", false))["decision"])
    assertEquals("accepted", status(call("markDecision", true))["decision"])
  }

  @Test
  fun openSettingsOpensThisAppsNotificationSettings() {
    assertNull(call("openSettings").code)
    // Robolectric records started activities instead of launching them, and nextStartedActivity
    // takes the most recent one.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
    assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun recordEventAddsToTheHistory() {
    call("recordEvent", "clicked", "veltarex-call-42", "OPENED")
    // The event list comes back inside the status map, and single() also proves that no other
    // event was recorded.
    val event = (status(call("getLocalStatus"))["events"] as List<*>).single() as Map<*, *>
    assertEquals(listOf("clicked", "veltarex-call-42", "OPENED"), listOf(event["stage"], event["eventTag"], event["reason"]))
  }

  @Test
  fun reportTestReceiptReportsTheStage() {
    // The device must be subscribed before the service hands out a test id. Without a
    // subscription, the test request fails, as PushNativeStoreTest shows.
    PushNativeStore.request(app, "subscribe", JSONObject().put("registrationId", REGISTRATION_ID))
    val testId = PushNativeStore.request(app, "test", JSONObject()).getString("testId")
    assertNull(call("reportTestReceipt", testId, "clicked").code)
    assertEquals(listOf("clicked"), synchronized(pushService) { pushService.receipts[testId] })
  }

  @Test
  fun getDiagnosticsGivesTheServersView() {
    // Diagnostics overwrite the local linked flag with the service's answer, which here is an
    // unsubscribed device.
    prefs().edit().putBoolean("linked", true).commit()
    val diagnostics = call("getDiagnostics").value as Map<*, *>
    assertEquals(false, diagnostics["subscribed"])
    assertFalse(prefs().getBoolean("linked", true))
  }

  @Test
  fun sendTestAsksForATestPushForASubscribedDevice() {
    val refused = call("sendTest")
    assertEquals("PUSH_TEST" to "device not subscribed", refused.code to refused.message)
    PushNativeStore.request(app, "subscribe", JSONObject().put("registrationId", REGISTRATION_ID))
    // Each accepted test request adds one entry to the service's receipts map, so the size grows
    // by exactly one.
    val before = synchronized(pushService) { pushService.receipts.size }
    assertEquals(true, (call("sendTest").value as Map<*, *>)["subscribed"])
    assertEquals(before + 1, synchronized(pushService) { pushService.receipts.size })
  }

  @Test
  fun setEnabledSwitchesPushOnAndOff() {
    val on = status(call("setEnabled", true))
    assertEquals(true, on["enabled"])
    assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("veltarex_messages"))
    val off = status(call("setEnabled", false))
    // Turning receiving off leaves a pending disable and records the decision as declined.
    assertEquals(listOf(false, true, "declined"), listOf(off["enabled"], off["pendingDisable"], off["decision"]))
  }

  @Test
  fun updatePreferencesPatchesAndMarksThemPending() {
    val status = status(call("updatePreferences", mapOf("callMinMarketCapUsd" to 200_000, "gigaxEnabled" to false)))
    // An accepted patch is echoed in the status, with preferencePending set until a sync delivers
    // it. The skipFirstCall revision counter is bumped to 1 even though that flag was not in the
    // patch.
    assertEquals(listOf(200_000, false, true), listOf(status["callMinMarketCapUsd"], status["gigaxEnabled"], status["preferencePending"]))
    assertEquals(1L, prefs().getLong("skipFirstCallRevision", 0L))
  }

  @Test
  fun syncSubscribesWithTheFilters() {
    signIn()
    // Sync needs the permission, a signed-in member and a ready registration. Otherwise it
    // resolves with a waiting message, as TaskRulesTest shows.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    call("updatePreferences", mapOf("groupDigestIntervalMinutes" to 30))
    val status = status(call("sync", REGISTRATION_ID, true, true))
    assertEquals("已登记 CALL 推送。", status["message"])
    assertEquals(listOf(true, true, false), listOf(status["linked"], status["registrationReady"], status["preferencePending"]))
    val device = device()!!
    assertEquals(listOf(true, "member-1001"), listOf(device.subscribed, device.userId))
    // The interval set before the sync reaches the service as part of the device's subscription.
    assertEquals(30, device.subscription!!.get("groupDigestIntervalMinutes"))
  }
}
