/*
 * Stores the member login token, and when the active member changes it swaps the per-member
 * call-push preferences and resets push linkage. The outgoing member's current preferences are
 * saved under a key built from their id. The incoming member's saved copy is laid over fixed
 * defaults, and flags are set so the next sync unsubscribes and confirms again. The token is
 * written only after that preference commit succeeds.
 */
package expo.modules.chitupush

import android.content.Context

import expo.modules.kotlin.Promise

import org.json.JSONObject

internal class MemberStorageTask(
  private val context: Context,
  private val token: String?,
  private val module: VeltarexNativePushModule,
  private val userId: String?,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      // Only a changed token for another member switches accounts; an unchanged token, or a
      // refreshed one for the same member, is simply written again.
      if (MemberTokenStore.read(context) != token &&
        module.prefs(context).getString("activeMemberId", "") != token?.let { userId ?: error("账号身份缺失") }.orEmpty()) {
        val prefs = module.prefs(context)
        val previous = prefs.getString("activeMemberId", "").orEmpty()
        // A null token, as on logout, gives an empty id; a token without a userId throws, and the
        // promise is rejected.
        val next = token?.let { userId ?: error("账号身份缺失") }.orEmpty()
        // The pattern accepts an empty id, so logout passes; ids longer than 80 characters or
        // containing other characters are refused.
        check(next.matches(Regex("^[a-zA-Z0-9-]{0,80}$"))) { "账号身份无效" }
        val edit = prefs.edit()
        // With no previous member there is nothing to save, so the outgoing preferences are simply
        // overwritten.
        if (previous.isNotEmpty()) {
          edit.putString(
            "memberPushPreferences:$previous",
            JSONObject(CallPushPreferences.read(prefs)).toString(),
          )
        }
        // Saved JSON that cannot be parsed falls back to an empty object, which leaves only the
        // defaults.
        val saved = try {
          JSONObject(
            prefs.getString(
              "memberPushPreferences:$next",
              "{}",
            ),
          )
        } catch (exception: Exception) {
          JSONObject()
        }
        val defaults = mapOf(
          "skipFirstCall" to true,
          "continuousBuyEnabled" to true,
          "gigaxEnabled" to true,
          "hotSearchSupplementEnabled" to true,
          "ownerMessagesEnabled" to true,
          "groupDigestEnabled" to true,
          "communityHeatEnabled" to true,
          "heatFundsConfluenceEnabled" to true,
          "repeatCallEnabled" to true,
          "firstCallFilter" to "both",
          "repeatCallFilter" to "either",
          "groupDigestIntervalMinutes" to 15,
          "callMinMarketCapUsd" to 100_000,
        )
        CallPushPreferences.patch(edit, defaults)
        // Saved values override the defaults, but only for keys the defaults list. For example, a
        // saved groupDigestIntervalMinutes of 30 replaces 15 while every other key keeps its
        // default.
        CallPushPreferences.patch(
          edit,
          defaults.keys.filter { saved.has(it) }.associateWith { saved.get(it) },
        )
        // commit returns false when the write fails, and check turns that into a rejection before
        // the token is written.
        check(
          edit.putString("activeMemberId", next)
            .putBoolean("onesignal_enabled", false)
            .putString("decision", "unknown")
            .putBoolean("accountReceptionBlocked", true)
            .putBoolean("pendingSkipFirstCall", true)
            .putBoolean("linked", false)
            .putBoolean("pendingDisable", true)
            .commit(),
        ) { "无法保存账号通知设置" }
        MemberTokenStore.write(context, token)
        try {
          PushNativeStore.request(context, "unsubscribe", JSONObject())
        } catch (exception: Exception) {
          // Unsubscribing is best effort; it is retried through pendingDisable.
        }
      } else {
        // An unchanged token, or a refreshed token for the same member, keeps the existing
        // preferences and linkage flags.
        MemberTokenStore.write(context, token)
      }
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("MEMBER_STORAGE", "无法保存账号登录状态", exception)
    }
  }
}
