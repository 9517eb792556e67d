/*
 * Synchronizes this device's push subscription with the server and settles the promise with the
 * module's status. After default-receiving setup it takes one of two paths. With onesignal_enabled
 * off, it finishes any pending unsubscribe and refreshes the config. With it on, it checks the
 * registration id, FCM readiness, permission and server config, then subscribes with the current
 * call-push filters. The skipFirstCallRevision counter shows whether preferences changed while
 * requests were running; it decides both confirmation and whether an error may overwrite the
 * status.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

import org.json.JSONObject

internal class SyncTask(
  private val module: VeltarexNativePushModule,
  private val context: Context,
  private val promise: Promise,
  private val registrationId: String?,
  private val tokenReady: Boolean,
  private val optedIn: Boolean,
) : Runnable {
  override fun run() {
    val prefs = module.prefs(context)
    // Taken before any request. The error handler writes its status only if this revision is still
    // current, so a newer preference change keeps its own message.
    val revision = prefs.getLong("skipFirstCallRevision", 0L)
    try {
      module.ensureDefaultReceiving(context)
      if (!prefs.getBoolean("onesignal_enabled", false)) {
        // pendingDisable is set, for example, on a member switch. It is cleared only after the
        // unsubscribe request returns, so a failed request leaves it set for the next sync.
        if (prefs.getBoolean("pendingDisable", false)) {
          PushNativeStore.request(context, "unsubscribe", JSONObject())
          prefs.edit()
            .putBoolean("linked", false)
            .putBoolean("pendingDisable", false)
            .putString("status", "已关闭 CALL 推送。")
            .commit()
        }
        // deliveryEnabled is refreshed even while push is off, so the status reflects the server's
        // current setting.
        PushNativeStore.request(context, "config", null).also {
          prefs.edit().putBoolean("deliveryEnabled", it.optBoolean("deliveryEnabled")).commit()
        }
        module.diagnostics(context)
        promise.resolve(module.status(context))
        return
      }

      val config = PushNativeStore.request(context, "config", null)
      prefs.edit().putBoolean("deliveryEnabled", config.optBoolean("deliveryEnabled")).commit()
      // A missing or malformed registration id, and missing FCM readiness, are not errors. They
      // store a waiting message and resolve, so a later sync can retry.
      if (registrationId == null || !VeltarexNativePushModule.REGISTRATION_ID.matches(registrationId)) {
        module.setMessage(context, "等待 OneSignal 设备注册，请检查网络后重试。")
        promise.resolve(module.status(context))
        return
      }
      if (!tokenReady || !optedIn) {
        module.setMessage(context, "等待 Google FCM 注册，请确认 Google Play 服务和推送网络可用。")
        promise.resolve(module.status(context))
        return
      }
      if (!module.permissionGranted(context)) {
        module.setMessage(context, "系统通知未允许，请打开通知权限后检查状态。")
        promise.resolve(module.status(context))
        return
      }
      // A server without native OneSignal delivery is treated as an error. It reaches the catch
      // block and rejects with PUSH_SYNC.
      if (!config.optBoolean("nativeEnabled") || config.optString("nativeProvider") != "onesignal") {
        throw IllegalStateException("服务器尚未配置 OneSignal 推送")
      }
      // Read again after the config request, so a switch-off made in the meantime stops here
      // before subscribing.
      if (!prefs.getBoolean("onesignal_enabled", false)) {
        promise.resolve(module.status(context))
        return
      }
      // Revision and filters are read together under the lock, so the filters sent match the
      // revision compared afterwards.
      val (latestRevision, filters) = synchronized(prefs) {
        prefs.getLong("skipFirstCallRevision", 0L) to CallPushPreferences.read(prefs)
      }
      val body = JSONObject()
        .put("transport", "onesignal")
        .put("platform", "android")
        .put("registrationId", registrationId)
        .put("supportsOwnerMessages", true)
        .put("supportsGroupDigest", true)
        .put("messageNotificationV2", true)
      filters.forEach { (key, value) -> body.put(key, value) }
      // member-bind runs before subscribe, and only when the server config enables member access.
      if (config.optBoolean("memberAccessEnabled", false)) {
        PushNativeStore.request(context, "member-bind", JSONObject())
      }
      val response = PushNativeStore.request(context, "subscribe", body)
      // If push was switched off while subscribe ran, the new subscription is withdrawn at once.
      // pendingDisable is cleared because that unsubscribe has just been sent.
      if (!prefs.getBoolean("onesignal_enabled", false)) {
        PushNativeStore.request(context, "unsubscribe", JSONObject())
        prefs.edit()
          .putBoolean("linked", false)
          .putBoolean("pendingDisable", false)
          .commit()
        promise.resolve(module.status(context))
        return
      }
      synchronized(prefs) {
        // Preferences only count as confirmed if they did not change while subscribing.
        val revisionUnchanged =
          prefs.getLong("skipFirstCallRevision", 0L) == latestRevision
        // Example: revision 4 read before subscribe and 5 afterwards means a filter changed, so
        // confirmed is false and pendingSkipFirstCall stays true for a later sync.
        val confirmed =
          revisionUnchanged &&
            CallPushPreferences.confirmed(response, filters)
        prefs.edit()
          .putBoolean("linked", true)
          .putLong("renewed", System.currentTimeMillis())
          .putString("lastSyncAt", PushNativeStore.now())
          .remove("lastErrorCode")
          .putBoolean("registrationReady", true)
          .putBoolean("deliveryEnabled", config.optBoolean("deliveryEnabled"))
          .putBoolean("pendingSkipFirstCall", !confirmed)
          .putString(
            "status",
            when {
              // Unconfirmed preferences take precedence over delivery state in the status text.
              !confirmed -> "提醒偏好已在本机生效，服务端待同步。"
              config.optBoolean("deliveryEnabled") -> "已登记 CALL 推送。"
              else -> "正式 CALL 推送已暂停，设备订阅已保留，等待管理员开启。"
            },
          )
          .commit()
      }
      promise.resolve(module.status(context))
    } catch (exception: Exception) {
      synchronized(prefs) {
        if (prefs.getLong("skipFirstCallRevision", 0L) == revision) {
          prefs.edit()
            .putString("status", "服务登记失败：${module.safeError(exception)}")
            .putString("lastErrorCode", "PUSH_SYNC")
            .commit()
        }
      }
      promise.reject("PUSH_SYNC", module.safeError(exception), exception)
    }
  }
}
