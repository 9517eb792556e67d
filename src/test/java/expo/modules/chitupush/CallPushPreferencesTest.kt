/*
 * Exercises CallPushPreferences directly against the app's push preferences. blocked returns a
 * reason code or null for a payload, patch writes a map of changes into an editor, and read
 * returns current values with defaults. The helpers build call and signal payloads with one fixed
 * tag each, so each case only states the fields that differ.
 */
package expo.modules.chitupush

import com.veltarex.alpha.internal.AppHost.prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallPushPreferencesTest {
  /**
   * The baseline call payload has a market cap of 120,000 and an English community. Later pairs
   * overwrite these fields because JSONObject.put replaces keys.
   */
  private fun call(vararg fields: Pair<String, Any>) =
    JSONObject().put("eventTag", "veltarex-call-9").put("marketCapUsd", 120_000).put("hasEnglishCommunity", true).apply { fields.forEach { put(it.first, it.second) } }

  private fun signal(type: String, vararg fields: Pair<String, Any>) =
    JSONObject().put("eventTag", "veltarex-signal-3").put("signalType", type).apply { fields.forEach { put(it.first, it.second) } }

  @Test
  fun blockedGivesEachReasonAndNullForAnAllowedCall() {
    // Turns off the four optional categories and sets repeat filtering to both. The tag-only cases
    // below are then blocked by their category switch.
    prefs().edit().putBoolean("groupDigestEnabled", false).putBoolean("ownerMessagesEnabled", false)
      .putBoolean("hotSearchSupplementEnabled", false).putBoolean("communityHeatEnabled", false)
      .putString("repeatCallFilter", "both").commit()
    // Each pair is a payload and the reason it should get. The order of checks inside blocked
    // decides which reason wins. For example, a market cap given as the string 120000 reports
    // unavailable rather than filtered, and 99,999.9 falls under the 100,000 default minimum.
    val cases = listOf(
      JSONObject().put("eventTag", "veltarex-community-1") to "COMMUNITY_CALL_DISABLED",
      JSONObject().put("eventTag", "chitu-call-5-hot-x") to "HOT_SUPPLEMENT_RETIRED",
      JSONObject().put("eventTag", "veltarex-hot_listing-5") to "HOT_SUPPLEMENT_DISABLED",
      JSONObject().put("eventTag", "veltarex-group_digest-1") to "GROUP_DIGEST_DISABLED",
      JSONObject().put("eventTag", "veltarex-owner_message-1") to "OWNER_MESSAGES_DISABLED",
      signal("heat_funds_confluence", "hasChineseCommunity" to true) to "BILINGUAL_COMMUNITY_REQUIRED",
      signal("continuous_buy", "continuousBuyRuleVersion" to 2, "callId" to 7) to "SIGNAL_FILTERED",
      signal("community_heat", "hasChineseCommunity" to true, "hasEnglishCommunity" to true) to "SIGNAL_FILTERED",
      signal("whale") to "SIGNAL_FILTERED",
      signal("continuous_buy", "continuousBuyRuleVersion" to 2, "callId" to 7, "calledAt" to "2026-01-01") to null,
      call("firstCall" to true) to "FIRST_CALL_FILTERED",
      call("marketCapUsd" to "120000") to "CALL_MARKET_CAP_UNAVAILABLE",
      call("marketCapUsd" to 99_999.9) to "CALL_MARKET_CAP_FILTERED",
      call("hasEnglishCommunity" to false) to "ENGLISH_COMMUNITY_REQUIRED",
      call() to "REPEAT_CALL_FILTERED",
      call("hasAggregation" to true) to null,
      JSONObject().put("eventTag", "veltarex-gigax-1") to null,
    )
    // The payload's JSON is the assertion message, so a failure names the case.
    cases.forEach { (data, reason) -> assertEquals(data.toString(), reason, CallPushPreferences.blocked(prefs(), data)) }
  }

  @Test
  fun patchWritesOnlyAllowedValuesAndKeepsTheFixedFlagsOn() {
    val editor = prefs().edit()
    // Only allowed values are kept. The 75,000 cap and the any first-call filter are dropped, and
    // 60.0 is stored as the integer 60. The three flags end as true, true and false.
    CallPushPreferences.patch(editor, mapOf(
      "callMinMarketCapUsd" to 75_000, "groupDigestIntervalMinutes" to 60.0, "firstCallFilter" to "any",
      "repeatCallFilter" to "community", "skipFirstCall" to false, "repeatCallEnabled" to false, "gigaxEnabled" to false,
    ))
    editor.commit()
    val stored = prefs().all
    assertEquals(null, stored["callMinMarketCapUsd"])
    assertEquals(60, stored["groupDigestIntervalMinutes"])
    assertEquals(null, stored["firstCallFilter"])
    assertEquals("community", stored["repeatCallFilter"])
    assertEquals(listOf(true, true, false), listOf(stored["skipFirstCall"], stored["repeatCallEnabled"], stored["gigaxEnabled"]))
  }

  @Test
  fun readFallsBackToDefaultsForBadStoredNumbers() {
    // A fractional float cap and an interval of 45 are not served back, so read returns 100,000
    // and 15. The stored false for skipFirstCall still reads as true.
    prefs().edit().putFloat("callMinMarketCapUsd", 150_000.5f).putInt("groupDigestIntervalMinutes", 45)
      .putBoolean("skipFirstCall", false).commit()
    val read = CallPushPreferences.read(prefs())
    assertEquals(listOf(100_000, 15, true), listOf(read["callMinMarketCapUsd"], read["groupDigestIntervalMinutes"], read["skipFirstCall"]))
  }
}
