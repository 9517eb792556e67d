/*
 * Checks rules that cut across functions: per-member preferences, validation before any write, the
 * conditions sync waits for, and races between a running sync and later calls. To freeze the
 * module at a chosen point, the race tests either hold the push service's lock or swap the
 * preferences behind a wrapping context.
 */
package expo.modules.chitupush

import android.Manifest
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.veltarex.alpha.internal.AppHost
import com.veltarex.alpha.internal.AppHost.REGISTRATION_ID
import com.veltarex.alpha.internal.AppHost.call
import com.veltarex.alpha.internal.AppHost.device
import com.veltarex.alpha.internal.AppHost.prefs
import com.veltarex.alpha.internal.AppHost.pushService
import com.veltarex.alpha.internal.AppHost.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private fun subscribed() = device()?.subscribed == true

  @Test
  fun memberPreferencesComeBackWithTheMember() {
    signIn()
    call("updatePreferences", mapOf("gigaxEnabled" to false))
    // Switching to another member shows that member's own defaults. Switching back restores the
    // saved false value of gigaxEnabled.
    signIn("member-token-1002", "member-1002")
    assertEquals(true, CallPushPreferences.read(prefs())["gigaxEnabled"])
    signIn()
    assertEquals(false, CallPushPreferences.read(prefs())["gigaxEnabled"])
  }

  @Test
  fun anInvalidUserIdChangesNothing() {
    signIn()
    // The space makes the id invalid. The token and the active member must both stay as they were,
    // so neither is written before validation.
    val result = call("setMemberSession", "member-token-1002", "member 1002")
    assertEquals("MEMBER_STORAGE", result.code)
    assertEquals("member-token-1001", MemberTokenStore.read(app))
    assertEquals("member-1001", prefs().getString("activeMemberId", null))
  }

  @Test
  fun syncWaitsForARegistrationATokenAndThePermission() {
    signIn()
    // Each case clears one more condition than the one before: first a malformed registration,
    // then a false second flag, then a missing notification permission. Each case resolves with
    // its waiting message and leaves nothing linked.
    val cases = listOf(
      listOf("not-a-uuid", true, true) to "等待 OneSignal 设备注册，请检查网络后重试。",
      listOf(REGISTRATION_ID, false, true) to "等待 Google FCM 注册，请确认 Google Play 服务和推送网络可用。",
      listOf(REGISTRATION_ID, true, true) to "系统通知未允许，请打开通知权限后检查状态。",
    )
    cases.forEach { (args, message) ->
      val status = call("sync", *args.toTypedArray()).value as Map<*, *>
      assertEquals(message, status["message"])
      assertEquals(false, status["linked"])
    }
    assertFalse(subscribed())
  }

  @Test
  fun syncFailsWhenTheServerHasNoOneSignal() {
    signIn()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The service is set to report that native push is off. The finally block restores the
    // setting, so later tests see the default.
    synchronized(pushService) { pushService.settings.put("nativeEnabled", false) }
    try {
      val result = call("sync", REGISTRATION_ID, true, true)
      assertEquals("PUSH_SYNC" to "服务器尚未配置 OneSignal 推送", result.code to result.message)
      assertEquals("服务登记失败：服务器尚未配置 OneSignal 推送", prefs().getString("status", null))
      assertEquals("PUSH_SYNC", prefs().getString("lastErrorCode", null))
      // A preference change made while the sync waits on the server keeps its own status.
      call("ensureDefaultReceiving")
      val later = AppHost.Settlement()
      // Holding the service's lock stalls the sync's HTTP-Dispatcher thread inside the service.
      // The loop waits until that thread is blocked, and then a preference update runs in the gap.
      synchronized(pushService) {
        AppHost.module().definition().functions.getValue("sync")(listOf(REGISTRATION_ID, true, true), later)
        while (Thread.getAllStackTraces().keys.none { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED }) Thread.sleep(10)
        call("updatePreferences", mapOf("gigaxEnabled" to false))
      }
      assertEquals("PUSH_SYNC", later.await().code)
      // After the delayed sync fails, the status is still the one the preference update wrote. The
      // failure therefore does not overwrite a newer status.
      assertEquals("提醒偏好已在本机生效，服务端待同步。", prefs().getString("status", null))
    } finally {
      synchronized(pushService) { pushService.settings.put("nativeEnabled", true) }
    }
  }

  @Test
  fun syncUndoesASubscriptionWhenReceivingWasSwitchedOffMeanwhile() {
    signIn()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    call("ensureDefaultReceiving")
    val real = prefs()
    // Receiving reads as switched off once the server holds the subscription.
    val switchedOff = object : SharedPreferences by real {
      override fun getBoolean(key: String, defValue: Boolean) =
        real.getBoolean(key, defValue) && !(key == "onesignal_enabled" && subscribed())
    }
    val context = object : ContextWrapper(app) {
      override fun getSharedPreferences(name: String, mode: Int) =
        if (name == "veltarex_native_push") switchedOff else super.getSharedPreferences(name, mode)
    }
    val result = AppHost.Settlement()
    // SyncTask runs directly on this thread with the wrapped context. Only the module's own
    // preferences file is replaced.
    SyncTask(AppHost.module() as VeltarexNativePushModule, context, result, REGISTRATION_ID, true, true).run()
    assertNull(result.code)
    // The subscription made during the sync is withdrawn, and the local linked and registration
    // flags are cleared.
    assertFalse(subscribed())
    assertFalse(real.getBoolean("linked", true))
    assertFalse(real.getBoolean("registrationReady", true))
  }

  @Test
  fun ensureDefaultReceivingRecordsABindForAnotherMember() {
    // The token resolves to member-1002 while the active id is member-1001, so the default bind
    // fails. The error is kept in the status instead of causing a reject.
    signIn("member-token-1002", "member-1001")
    val status = call("ensureDefaultReceiving").value as Map<*, *>
    assertEquals("PUSH_DEFAULT_RECEIVING", status["lastErrorCode"])
    assertEquals(false, status["enabled"])
    assertEquals("默认接收待同步：账号绑定身份尚未确认，请更新服务后重试", status["message"])
  }
}
