/*
 * Runs as a OneSignal service extension on each incoming notification. It suppresses display when
 * pushes are off, when CallPushPreferences.blocked returns a reason, or when
 * MessageNotificationVersions rejects a version-2 message, and it records the reason in
 * PushNativeStore. Otherwise it records the receipt and a background receipt.
 */
package expo.modules.chitupush

import android.content.Context
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

class VeltarexNotificationExtension : INotificationServiceExtension {
  override fun onNotificationReceived(event: INotificationReceivedEvent) {
    val state = event.context.getSharedPreferences("veltarex_native_push", Context.MODE_PRIVATE)
    val additionalData = event.notification.additionalData
    val tag = additionalData?.optString("eventTag", "") ?: ""
    // Drop the notification when pushes are off or the preferences block it.
    val enabled = state.getBoolean("onesignal_enabled", false)
    val blockedReason = CallPushPreferences.blocked(state, additionalData)
    if (!enabled || blockedReason != null) {
      event.preventDefault()
      // CALL_DISABLED takes precedence over any reason from the preferences.
      PushNativeStore.record(
        event.context,
        "blocked",
        tag,
        if (!enabled) "CALL_DISABLED" else blockedReason
      )
      return
    }
    // Only notifications with notificationVersion 2 go through the version check.
    if (additionalData != null &&
      additionalData.optInt("notificationVersion", 0) == 2 &&
      !MessageNotificationVersions.accept(
        event.context,
        additionalData
      )
    ) {
      event.preventDefault()
      PushNativeStore.record(event.context, "blocked", tag, "STALE_MESSAGE_VERSION")
      return
    }
    PushNativeStore.record(event.context, "received", tag)
    PushNativeStore.backgroundReceipt(event.context, tag)
  }
}
