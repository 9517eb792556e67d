/*
 * Tests the two halves of PushNativeStore. One is the local event history kept in preferences. The
 * other is request, which posts to the push service and throws IllegalStateException on failure.
 * Requests add the device credential and member token themselves, so callers pass only the body.
 */
package expo.modules.chitupush

import com.veltarex.alpha.internal.AppHost.REGISTRATION_ID
import com.veltarex.alpha.internal.AppHost.device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushNativeStoreTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun events() = PushNativeStore.events(app).map { it as Map<*, *> }

  @Test
  fun recordKeepsOnlyKnownNewEventsAndTheLast30() {
    // An opened stage and a tag without the expected prefix are both left out of the history.
    PushNativeStore.record(app, "opened", "veltarex-call-1")
    PushNativeStore.record(app, "received", "other-call-1")
    assertEquals(0, events().size)
    // The bad reason is stripped rather than the event rejected. The second blocked event for the
    // same tag is not new, so one event without a reason remains.
    PushNativeStore.record(app, "blocked", "veltarex-call-1", "bad reason")
    PushNativeStore.record(app, "blocked", "veltarex-call-1", "CALL_DISABLED")
    assertEquals(1, events().size)
    assertFalse(events().single().containsKey("reason"))
    (2..40).forEach { PushNativeStore.record(app, "received", "veltarex-call-$it") }
    assertEquals(30, events().size)
    assertEquals("veltarex-call-40", events().last()["eventTag"])
    assertEquals("veltarex-call-11", events().first()["eventTag"])
  }

  @Test
  fun requestFailsWithTheServersErrorOrAnOversizedAnswer() {
    assertEquals("device not subscribed", assertThrows(IllegalStateException::class.java) { PushNativeStore.request(app, "test", JSONObject()) }.message)
    // With a 70,000-character note, the request fails on the size of the answer rather than on an
    // error from the service.
    val huge = JSONObject().put("registrationId", REGISTRATION_ID).put("note", "x".repeat(70_000))
    assertEquals("服务响应过大", assertThrows(IllegalStateException::class.java) { PushNativeStore.request(app, "subscribe", huge) }.message)
  }

  @Test
  fun memberBindSendsTheMemberTokenAndTheDeviceCredential() {
    val body = JSONObject()
    MemberTokenStore.write(app, "member-token-1002")
    assertEquals("member-1002", PushNativeStore.request(app, "member-bind", body).getString("userId"))
    // The caller's body is left unchanged, while the device is still bound to the token's member.
    assertFalse(body.has("credential"))
    assertEquals("member-1002", device()!!.userId)
    assertEquals("member-1002", PushNativeStore.request(app, "diagnostics", null).getString("userId"))
  }
}
