/*
 * Holds the allowed push settings and applies them in three ways. read builds a complete settings
 * map from SharedPreferences with defaults, and patch copies only valid entries of an incoming map
 * into an editor. blocked uses a notification's eventTag and data plus the stored settings to
 * return a reason code, or null when the notification may be shown. confirmed compares a response
 * with an expected map key by key, and minimumMarketCap is shared by read and blocked so both use
 * the same validated threshold.
 */
package expo.modules.chitupush

import android.content.SharedPreferences
import org.json.JSONObject

internal object CallPushPreferences {
  val booleanKeys = listOf(
    "skipFirstCall",
    "continuousBuyEnabled",
    "communityHeatEnabled",
    "heatFundsConfluenceEnabled",
    "repeatCallEnabled",
    "gigaxEnabled",
    "hotSearchSupplementEnabled",
    "ownerMessagesEnabled",
    "groupDigestEnabled"
  )
  val digestIntervals = setOf(15, 30, 60)
  val marketCapMinimums = setOf(50_000, 100_000, 150_000, 200_000)
  val filters = setOf("all", "aggregation", "community", "either", "both")
  val filterKeys = listOf("firstCallFilter", "repeatCallFilter")

  /**
   * Reading through state.all accepts whatever Number type was stored, but only whole values in
   * marketCapMinimums count. For example, 150000 is returned, while 150000.5 or 75000 give the
   * default 100000.
   */
  fun minimumMarketCap(state: SharedPreferences): Int {
    val value = state.all["callMinMarketCapUsd"] as? Number
    return value?.takeIf { it.toDouble() == it.toInt().toDouble() && it.toInt() in marketCapMinimums }
      ?.toInt() ?: 100_000
  }

  fun read(state: SharedPreferences): Map<String, Any> {
    val booleans: Map<String, Any> = booleanKeys.associateWith {
      // skipFirstCall and repeatCallEnabled always read as true whatever is stored, and the other
      // switches default to true.
      it in listOf("skipFirstCall", "repeatCallEnabled") || state.getBoolean(it, true)
    }
    val values: Map<String, Any> = filterKeys.associateWith {
      // firstCallFilter defaults to both and repeatCallFilter to either, and the elvis also covers
      // a stored null.
      val fallback = if (it == "firstCallFilter") "both" else "either"
      state.getString(it, fallback) ?: fallback
    }
    // Uses the same whole-number check as minimumMarketCap: 30 stays 30, while 45 or 30.5 become
    // 15.
    val interval = (state.all["groupDigestIntervalMinutes"] as? Number)
      ?.takeIf { value ->
        value.toDouble() == value.toInt().toDouble() && value.toInt() in digestIntervals
      }
      ?.toInt() ?: 15
    return booleans + values +
      mapOf("callMinMarketCapUsd" to minimumMarketCap(state), "groupDigestIntervalMinutes" to interval)
  }

  /**
   * Entries that are missing, of the wrong type or out of range are skipped, so the stored values
   * stay untouched. Nothing is applied or committed here, because the caller owns the editor.
   */
  fun patch(editor: SharedPreferences.Editor, value: Map<String, Any?>) {
    (value["callMinMarketCapUsd"] as? Number)
      ?.takeIf { it.toDouble() == it.toInt().toDouble() && it.toInt() in marketCapMinimums }
      ?.let { editor.putInt("callMinMarketCapUsd", it.toInt()) }
    (value["groupDigestIntervalMinutes"] as? Number)
      ?.takeIf { it.toDouble() == it.toInt().toDouble() && it.toInt() in digestIntervals }
      ?.let { editor.putInt("groupDigestIntervalMinutes", it.toInt()) }
    booleanKeys.forEach { key ->
      (value[key] as? Boolean)?.let {
        // skipFirstCall and repeatCallEnabled are always written as true, even when false is sent.
        editor.putBoolean(key, it || key in listOf("skipFirstCall", "repeatCallEnabled"))
      }
    }
    // Filter strings outside filters are ignored.
    filterKeys.forEach { key -> (value[key] as? String)?.takeIf { it in filters }?.let { editor.putString(key, it) } }
  }

  /**
   * opt and == need matching types, so an Int 100000 equals an Integer in the response but not a
   * Long or Double of the same value. An empty expected map always confirms.
   */
  fun confirmed(response: JSONObject, expected: Map<String, Any>): Boolean =
    expected.all { (key, value) -> response.opt(key) == value }

  /**
   * Checks run in a fixed order and the first one that matches decides the result. Missing data
   * gives an empty tag, which matches no prefix and returns null.
   */
  fun blocked(state: SharedPreferences, data: JSONObject?): String? {
    val eventTag = data?.optString("eventTag", "") ?: ""
    if (eventTag.startsWith("veltarex-community-")) return "COMMUNITY_CALL_DISABLED"
    // These retired hot tags are blocked whatever the settings say.
    if (Regex("^chitu-(call|signal)-[0-9]+-hot-").containsMatchIn(eventTag)) return "HOT_SUPPLEMENT_RETIRED"
    // Hot listings such as veltarex-hot_listing-42, and chitu call or signal tags flagged
    // hotSupplement, are dropped when hotSearchSupplementEnabled is false.
    if (
      (
        Regex("^veltarex-hot_listing-[0-9]+$").matches(eventTag) ||
          Regex("^chitu-(call|signal)-[0-9]+-hot-").containsMatchIn(eventTag) ||
          (
            Regex("^chitu-(call|signal)-[0-9]+(-|$)").containsMatchIn(eventTag) &&
              data?.optBoolean("hotSupplement", false) == true
            )
        ) &&
      !state.getBoolean("hotSearchSupplementEnabled", true)
    ) return "HOT_SUPPLEMENT_DISABLED"
    if (eventTag.startsWith("veltarex-group_digest-")) {
      return if (state.getBoolean("groupDigestEnabled", true)) null else "GROUP_DIGEST_DISABLED"
    }
    if (eventTag.startsWith("veltarex-owner_message-")) {
      return if (state.getBoolean("ownerMessagesEnabled", true)) null else "OWNER_MESSAGES_DISABLED"
    }
    if (eventTag.startsWith("veltarex-gigax-")) {
      return if (state.getBoolean("gigaxEnabled", true)) null else "GIGAX_DISABLED"
    }
    if (eventTag.startsWith("veltarex-signal-")) {
      // Community-heat and confluence signals need both the Chinese and the English community
      // flags set to true.
      if (data?.optString("signalType") in listOf("community_heat", "heat_funds_confluence") && (
          data?.optBoolean("hasChineseCommunity", false) != true ||
            data?.optBoolean("hasEnglishCommunity", false) != true
          )) return "BILINGUAL_COMMUNITY_REQUIRED"
      if (data?.optString("signalType") == "continuous_buy") {
        // Continuous-buy signals need rule version 2, a call id and a call time.
        if (data?.optInt("continuousBuyRuleVersion", 0) != 2) return "SIGNAL_FILTERED"
        if ((data?.optLong("callId", 0L) ?: 0L) <= 0L) return "SIGNAL_FILTERED"
        if (data?.optString("calledAt", "")?.isBlank() != false) return "SIGNAL_FILTERED"
      }
      // A missing or unknown signalType is filtered, and each known type maps to its own switch,
      // which defaults to true.
      val key = when (data?.optString("signalType")) {
        "community_heat" -> "communityHeatEnabled"
        "continuous_buy" -> "continuousBuyEnabled"
        "heat_funds_confluence" -> "heatFundsConfluenceEnabled"
        else -> return "SIGNAL_FILTERED"
      }
      return if (state.getBoolean(key, true)) null else "SIGNAL_FILTERED"
    }
    // Tags outside the known prefixes pass.
    if (!eventTag.startsWith("veltarex-call-")) return null
    val firstCall = data?.optBoolean("firstCall", false) == true
    if (firstCall) return "FIRST_CALL_FILTERED"
    // marketCapUsd must be a positive finite number; for example, 80000 against the default
    // minimum of 100000 gives CALL_MARKET_CAP_FILTERED.
    val marketCap = (data?.opt("marketCapUsd") as? Number)?.toDouble()
    if (marketCap == null || !marketCap.isFinite() || marketCap <= 0) return "CALL_MARKET_CAP_UNAVAILABLE"
    if (marketCap < minimumMarketCap(state)) return "CALL_MARKET_CAP_FILTERED"
    val aggregation = data?.optBoolean("hasAggregation", false) == true
    val community = data?.optBoolean("hasEnglishCommunity", false) == true
    if (!community) return "ENGLISH_COMMUNITY_REQUIRED"
    // firstCall is false at this point, so repeatCallFilter is read with the default either.
    val required = state.getString(
      if (firstCall) "firstCallFilter" else "repeatCallFilter",
      if (firstCall) "both" else "either"
    )
    // Stored values that match no case fall through to the either rule.
    val matched = when (required) {
      "aggregation" -> aggregation
      "community" -> community
      "both" -> aggregation && community
      "all" -> true
      else -> aggregation || community
    }
    return if (matched) null else if (firstCall) "FIRST_CALL_FILTERED" else "REPEAT_CALL_FILTERED"
  }
}
