/*
 * Exposes push-notification and member-session operations to JavaScript as an Expo module, keeping
 * its state in one private SharedPreferences file and four notification channels. Calls that only
 * read or write local state run inline on the calling thread. Calls that touch the network or
 * account storage resolve the context first, then queue a task object with the promise on a
 * single-thread executor. The helpers ensureDefaultReceiving, status, diagnostics, setMessage and
 * safeError are declared internal so other classes in the module can use them. status turns the
 * flags written by setEnabled, markDecision, updatePreferences and ensureDefaultReceiving into the
 * map returned to JavaScript.
 */
package expo.modules.chitupush

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class VeltarexNativePushModule : Module() {
  /**
   * The registration id pattern is anchored at both ends, so it must match the whole string:
   * groups of 8-4-4-4-12 hex digits in either case, with no surrounding spaces or braces.
   */
  companion object {
    // UUID-shaped registration id
    internal val REGISTRATION_ID = Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$")
  }

  /**
   * With a single thread, queued tasks run one at a time in submission order, so a
   * setMemberSession queued before syncMemberAccount finishes before the sync starts.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * This is the CALL channel, and it is the only channel whose importance permissionGranted
   * checks.
   */
  private val channelId = "veltarex_calls"
  private val prefsName = "veltarex_native_push"

  override fun definition() = ModuleDefinition {
    Name("VeltarexNativePush")

    // This read runs on the calling thread rather than the executor, so it does not wait for a
    // setMemberSession write that is still queued.
    AsyncFunction("getMemberSession") { promise: Promise ->
      try {
        promise.resolve(MemberTokenStore.read(context()))
      } catch (e: Exception) {
        promise.reject("MEMBER_STORAGE", "账号安全存储不可用", e)
      }
    }

    AsyncFunction("setMemberSession") { token: String?, userId: String?, promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("MEMBER_STORAGE", "账号安全存储不可用", e)
        return@AsyncFunction
      }
      io.execute(MemberStorageTask(ctx, token, this@VeltarexNativePushModule, userId, promise))
    }

    AsyncFunction("syncMemberAccount") { promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("MEMBER_STORAGE", "账号安全存储不可用", e)
        return@AsyncFunction
      }
      io.execute(MemberPushTask(this@VeltarexNativePushModule, ctx, promise))
    }

    AsyncFunction("clearAppCaches") { promise: Promise ->
      io.execute { runCatching {
        val ctx = context()
        ctx.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        try {
          ctx.codeCacheDir.listFiles()?.forEach { it.deleteRecursively() }
        } catch (ignored: Exception) {}
      }.fold({ ClearCacheTask(this@VeltarexNativePushModule, promise).run() }, { promise.reject("CACHE_CLEAR", "缓存清理未完成，请重试", it) }) }
    }

    AsyncFunction("getLocalStatus") { promise: Promise ->
      try {
        val ctx = context()
        // Channels are recreated only for users who have enabled push. Re-creating an existing
        // channel id does not reset the importance the user chose in system settings.
        if (prefs(ctx).getBoolean("onesignal_enabled", false)) {
          channel(ctx)
        }
        promise.resolve(status(ctx))
      } catch (e: Exception) {
        promise.reject("PUSH_STATUS", e.message, e)
      }
    }

    AsyncFunction("ensureDefaultReceiving") { promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("PUSH_CONTEXT", safeError(e), e)
        return@AsyncFunction
      }
      io.execute(DefaultReceivingTask(this@VeltarexNativePushModule, ctx, promise))
    }

    AsyncFunction("markDecision") { accepted: Boolean, promise: Promise ->
      try {
        val ctx = context()
        val committed = prefs(ctx).edit()
          .putString("decision", if (accepted) "accepted" else "declined")
          .commit()
        if (!committed) throw IllegalStateException("保存通知选择失败")
        promise.resolve(status(ctx))
      } catch (e: Exception) {
        promise.reject("PUSH_DECISION", safeError(e), e)
      }
    }

    AsyncFunction("openSettings") { promise: Promise ->
      try {
        val ctx = context()
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        ctx.startActivity(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PUSH_SETTINGS", "无法打开系统通知设置", e)
      }
    }

    AsyncFunction("recordEvent") { stage: String, tag: String, reason: String?, promise: Promise ->
      try {
        PushNativeStore.record(context(), stage, tag, reason)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("PUSH_EVENT", "无法保存通知记录", e)
      }
    }

    AsyncFunction("reportTestReceipt") { testId: String, stage: String, promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("PUSH_CONTEXT", safeError(e), e)
        return@AsyncFunction
      }
      io.execute(ReceiptTask(ctx, testId, stage, promise, this@VeltarexNativePushModule))
    }

    AsyncFunction("getDiagnostics") { promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("PUSH_CONTEXT", safeError(e), e)
        return@AsyncFunction
      }
      io.execute(DiagnosticsTask(promise, this@VeltarexNativePushModule, ctx))
    }

    AsyncFunction("sendTest") { promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        promise.reject("PUSH_CONTEXT", safeError(e), e)
        return@AsyncFunction
      }
      io.execute(PushTestTask(ctx, promise, this@VeltarexNativePushModule))
    }

    AsyncFunction("setEnabled") { enabled: Boolean, promise: Promise ->
      try {
        val ctx = context()
        // Both branches only write local flags and send no request. Disabling sets pendingDisable,
        // which ensureDefaultReceiving later turns into an "unsubscribe" request.
        if (enabled) {
          channel(ctx)
          val committed = prefs(ctx).edit()
            .putBoolean("onesignal_enabled", true)
            .putString("decision", "accepted")
            .putBoolean("pendingDisable", false)
            .putBoolean("registrationReady", false)
            .putString("status", "正在注册 OneSignal / Google FCM，请稍后检查状态…")
            .commit()
          if (!committed) throw IllegalStateException("保存通知开关失败")
        } else {
          val committed = prefs(ctx).edit()
            .putBoolean("onesignal_enabled", false)
            .putString("decision", "declined")
            .putBoolean("pendingDisable", true)
            .putBoolean("linked", false)
            .putBoolean("registrationReady", false)
            .putString("status", "手机推送已关闭，正在取消服务登记…")
            .commit()
          if (!committed) throw IllegalStateException("保存通知开关失败")
        }
        promise.resolve(status(ctx))
      } catch (e: Exception) {
        promise.reject("PUSH_ENABLE", e.message, e)
      }
    }

    AsyncFunction("updatePreferences") { preferences: Map<String, Any?>, promise: Promise ->
      try {
        val ctx = context()
        val prefs = prefs(ctx)
        // getSharedPreferences returns one shared instance per file name within the process.
        // Locking on it serialises the read-increment-write of the revision between callers that
        // lock the same way: for example, two calls that see revision 4 produce 5 and then 6.
        synchronized(prefs) {
          val nextRevision = prefs.getLong("skipFirstCallRevision", 0L) + 1L
          val message = if (prefs.getBoolean("onesignal_enabled", false)) {
            "提醒偏好已在本机生效，服务端待同步。"
          } else {
            "提醒偏好已保存，下次开启推送时生效。"
          }
          val editor = prefs.edit()
          // The preference fields go into the same editor as the revision, so they all land in one
          // commit.
          CallPushPreferences.patch(editor, preferences)
          val committed = editor
            .putBoolean("pendingSkipFirstCall", true)
            .putLong("skipFirstCallRevision", nextRevision)
            .putString("status", message)
            .commit()
          if (!committed) throw IllegalStateException("保存本机提醒偏好失败")
        }
        promise.resolve(status(ctx))
      } catch (e: Exception) {
        promise.reject("PUSH_PREFERENCE", safeError(e), e)
      }
    }

    AsyncFunction("sync") { registrationId: String?, tokenReady: Boolean, optedIn: Boolean, promise: Promise ->
      val ctx = try {
        context()
      } catch (e: Exception) {
        // Unlike the other context failures, this reject passes the raw exception message rather
        // than safeError.
        promise.reject("PUSH_CONTEXT", e.message, e)
        return@AsyncFunction
      }
      io.execute(SyncTask(this@VeltarexNativePushModule, ctx, promise, registrationId, tokenReady, optedIn))
    }
  }

  /**
   * Ensures the signed-in member receives push by default. It throws when the server confirms a
   * different identity. With no stored token or no active member id, receiving is switched off and
   * blocked. When receiving is off, blocked or pending disable, the method unsubscribes if needed,
   * binds, checks that the returned userId equals the active id, and then enables receiving. When
   * receiving is already on, it only re-binds if forceBind is set.
   */
  internal fun ensureDefaultReceiving(ctx: Context, forceBind: Boolean = false) {
    val prefs = prefs(ctx)
    val token = MemberTokenStore.read(ctx)
    val activeId = prefs.getString("activeMemberId", "").orEmpty()
    if (token == null || activeId.isEmpty()) {
      // This writes only when receiving is currently enabled, and the commit result is not
      // checked.
      if (prefs.getBoolean("onesignal_enabled", false)) prefs.edit().putBoolean("onesignal_enabled", false).putBoolean("accountReceptionBlocked", true).putBoolean("linked", false).putBoolean("pendingDisable", true).commit()
      return
    }
    if (!prefs.getBoolean("onesignal_enabled", false) || prefs.getBoolean("accountReceptionBlocked", false) || prefs.getBoolean("pendingDisable", false)) {
      // If the unsubscribe request throws, the exception leaves pendingDisable set, so the next
      // call retries it.
      if (prefs.getBoolean("pendingDisable", false)) { PushNativeStore.request(ctx, "unsubscribe", JSONObject()); prefs.edit().putBoolean("pendingDisable", false).putBoolean("linked", false).commit() }
      // activeId is non-empty here, so a response without userId compares "" with the id and
      // throws.
      if (PushNativeStore.request(ctx, "member-bind", JSONObject()).optString("userId", "") != activeId) {
        throw IllegalStateException("账号绑定身份尚未确认，请更新服务后重试")
      }
      // The account may have changed while the bind request was running
      if (MemberTokenStore.read(ctx) != token || prefs.getString("activeMemberId", "") != activeId) return
      channel(ctx)
      val committed = prefs.edit()
        .putBoolean("onesignal_enabled", true)
        .putString("decision", "accepted")
        .putBoolean("accountReceptionBlocked", false)
        .putBoolean("defaultReceivingV1:$activeId", true)
        .putBoolean("registrationReady", false)
        .putBoolean("pendingSkipFirstCall", true)
        .putString("status", "默认接收已启用；系统通知权限仍由系统设置控制。")
        .commit()
      if (!committed) throw IllegalStateException("默认接收设置保存失败")
    } else {
      // The && short-circuits, so no request is made when forceBind is false. A response with no
      // userId passes, which differs from the stricter check above.
      if (forceBind && PushNativeStore.request(ctx, "member-bind", JSONObject()).let { it.has("userId") && it.optString("userId", "") != activeId }) {
        prefs.edit().putBoolean("onesignal_enabled", false).putBoolean("accountReceptionBlocked", true).putBoolean("linked", false).putBoolean("pendingDisable", true).commit()
        throw IllegalStateException("账号绑定身份不匹配，请重新登录")
      }
      // The key is per account, for example "defaultReceivingV1:42", so each member id is marked
      // on its own.
      if (!prefs.getBoolean("defaultReceivingV1:$activeId", false)) {
        prefs.edit().putBoolean("defaultReceivingV1:$activeId", true).commit()
      }
    }
  }

  /**
   * reactContext is null until React is ready. The exception raised then is caught by each
   * exported function.
   */
  private fun context(): Context = appContext.reactContext?.applicationContext
    ?: throw IllegalStateException("APP 尚未准备好")

  internal fun prefs(context: Context) = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

  /**
   * Four channels are created. The two "quiet" channels use low importance with sound and
   * vibration removed.
   */
  private fun channel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(channelId, "周えFile CALL", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "与周えFile TG 一致的 CALL 提醒"
        enableVibration(true)
      },
    )
    manager.createNotificationChannel(
      NotificationChannel("veltarex_observations", "周えFile 社区观察", NotificationManager.IMPORTANCE_LOW).apply {
        description = "社区升温静默观察提醒"
        setSound(null, null)
        enableVibration(false)
      },
    )
    manager.createNotificationChannel(
      NotificationChannel("veltarex_messages", "周えFile 群消息", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "群主每轮首次发言提醒"
        enableVibration(true)
      },
    )
    manager.createNotificationChannel(
      NotificationChannel("veltarex_messages_quiet", "周えFile 群消息静默更新", NotificationManager.IMPORTANCE_LOW).apply {
        description = "连续群主消息与全员群摘要"
        setSound(null, null)
        enableVibration(false)
      },
    )
  }

  /**
   * The runtime permission is checked only on API 33 and above. A missing CALL channel counts as
   * enabled, because null is not equal to IMPORTANCE_NONE.
   */
  internal fun permissionGranted(context: Context): Boolean =
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
      context.getSystemService(NotificationManager::class.java).let { manager ->
        manager.areNotificationsEnabled() && manager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
      }

  /**
   * Several fields fall back when prefs or channels are absent. decision falls back to "accepted"
   * or "unknown" from the enabled flag. channelEnabled treats a missing channel as enabled.
   * deliveryEnabled is null until diagnostics first writes it.
   */
  internal fun status(context: Context): Map<String, Any?> {
    val prefs = prefs(context)
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = manager.getNotificationChannel(channelId)
    val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) "granted" else null
    val decision = prefs.getString("decision", null)
      ?: if (prefs.getBoolean("onesignal_enabled", false)) "accepted" else "unknown"
    val base: Map<String, Any?> = mapOf(
      "decision" to decision,
      "permissionStatus" to permission,
      "appNotificationsEnabled" to manager.areNotificationsEnabled(),
      "channelEnabled" to (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE),
      "channelImportance" to channel?.importance,
      "messageChannelEnabled" to (manager.getNotificationChannel("veltarex_messages")?.importance != NotificationManager.IMPORTANCE_NONE),
      "quietMessageChannelEnabled" to (manager.getNotificationChannel("veltarex_messages_quiet")?.importance != NotificationManager.IMPORTANCE_NONE),
      "deviceModel" to Build.MODEL,
      "osVersion" to Build.VERSION.RELEASE,
      "lastSyncAt" to prefs.getString("lastSyncAt", null),
      "lastErrorCode" to prefs.getString("lastErrorCode", null),
      "events" to PushNativeStore.events(context),
      "enabled" to prefs.getBoolean("onesignal_enabled", false),
      "linked" to prefs.getBoolean("linked", false),
      "preferencePending" to prefs.getBoolean("pendingSkipFirstCall", false),
      "pendingDisable" to prefs.getBoolean("pendingDisable", false),
      "permissionGranted" to permissionGranted(context),
      "registrationReady" to prefs.getBoolean("registrationReady", false),
      "deliveryEnabled" to if (prefs.contains("deliveryEnabled")) prefs.getBoolean("deliveryEnabled", false) else null,
      "message" to prefs.getString("status", "开启后通过 OneSignal 接收 CALL 提醒。").orEmpty(),
    )
    // The permissionStatus entry is dropped when it is null. The preference map is added last, so
    // any key it shares with base overrides the base value.
    return base.filter { it.key != "permissionStatus" || it.value != null } + CallPushPreferences.read(prefs)
  }

  internal fun diagnostics(context: Context): JSONObject {
    // If the request throws, nothing below runs and the stored flags stay unchanged. optBoolean
    // yields false for absent fields, so a reply without "subscribed" clears linked.
    val body = PushNativeStore.request(context, "diagnostics", null)
    prefs(context).edit()
      .putBoolean("linked", body.optBoolean("subscribed"))
      .putBoolean("deliveryEnabled", body.optBoolean("deliveryEnabled"))
      .putString("lastSyncAt", PushNativeStore.now())
      .remove("lastErrorCode")
      .commit()
    return body
  }

  internal fun setMessage(context: Context, message: String) {
    prefs(context).edit().putString("status", message).commit()
  }

  /**
   * IOException subclasses such as timeouts also get the fixed network message. Other errors fall
   * back to their own message or a generic retry text.
   */
  internal fun safeError(error: Exception): String =
    when (error) {
      is IOException -> "连接失败或超时，请检查网络后重试"
      else -> error.message ?: "请稍后重试"
    }
}
