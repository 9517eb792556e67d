/*
 * Pushes payloads through the manifest's notification extension and checks what it records in the
 * event history of PushNativeStore. It also tests the version gate on its own. In the first test,
 * all steps share preferences, so each assertion depends on the settings the earlier steps left.
 */
package expo.modules.chitupush

import com.veltarex.alpha.internal.AppHost.REGISTRATION_ID
import com.veltarex.alpha.internal.AppHost.prefs
import com.veltarex.alpha.internal.AppHost.push
import com.veltarex.alpha.internal.AppHost.pushService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationExtensionTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun lastEvent() = PushNativeStore.events(app).last() as Map<*, *>

  private fun message(tag: String, version: Any) =
    JSONObject().put("eventTag", tag).put("notificationVersion", 2).put("messageVersion", version)

  @Test
  fun incomingPushesAreFilteredRecordedAndReceipted() {
    // Fresh preferences leave receiving off, so nothing shows until onesignal_enabled is set
    // below.
    assertFalse(push(JSONObject().put("eventTag", "veltarex-gigax-1")))
    assertEquals("CALL_DISABLED", lastEvent()["reason"])
    prefs().edit().putBoolean("onesignal_enabled", true).putBoolean("gigaxEnabled", false).commit()
    assertFalse(push(JSONObject().put("eventTag", "veltarex-gigax-2")))
    assertEquals("GIGAX_DISABLED", lastEvent()["reason"])
    assertTrue(push(message("veltarex-owner_message-7", 3)))
    assertEquals("received", lastEvent()["stage"])
    // The same tag and version a second time is stale, because accept needs a strictly greater
    // version.
    assertFalse(push(message("veltarex-owner_message-7", 3)))
    assertEquals("STALE_MESSAGE_VERSION", lastEvent()["reason"])
    PushNativeStore.request(app, "subscribe", JSONObject().put("registrationId", REGISTRATION_ID))
    val testId = PushNativeStore.request(app, "test", JSONObject()).getString("testId")
    assertTrue(push(JSONObject().put("eventTag", "chitu-test-$testId")))
    // The receipt arrives asynchronously. The test polls the service's receipts under its lock for
    // up to 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (synchronized(pushService) { pushService.receipts[testId]!!.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(listOf("received"), synchronized(pushService) { pushService.receipts[testId] })
  }

  @Test
  fun messageVersionsOnlyMoveForwardPerTag() {
    assertTrue(MessageNotificationVersions.accept(app, message("veltarex-owner_message-1", 5)))
    assertFalse(MessageNotificationVersions.accept(app, message("veltarex-owner_message-1", 5)))
    assertFalse(MessageNotificationVersions.accept(app, message("veltarex-owner_message-1", 4)))
    assertTrue(MessageNotificationVersions.accept(app, message("veltarex-owner_message-2", 1)))
    // 6.0 is a whole number, so it counts as 6 and moves the tag forward. 7.5 is refused even
    // though it is higher.
    assertTrue(MessageNotificationVersions.accept(app, message("veltarex-owner_message-1", 6.0)))
    assertFalse(MessageNotificationVersions.accept(app, message("veltarex-owner_message-1", 7.5)))
  }
}
