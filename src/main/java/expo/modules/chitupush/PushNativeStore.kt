/*
 * Keeps a short on-device log of push events, a per-install random credential and build headers,
 * and posts JSON to a push service over HTTPS. `record` and `events` share one preferences file
 * with the credential, and both `record` and `credential` are synchronized on this object. Test
 * pushes whose tag carries an id are reported from a one-thread executor through `reportReceipt`
 * and `request`. `request` chooses the bearer token by path and turns non-2xx replies into
 * exceptions.
 */
package expo.modules.chitupush

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal object PushNativeStore {
  /**
   * The base URL can be overridden by a system property, and it is also sent as the Origin header.
   */
  private val origin = System.getProperty("veltarex.push.origin", "https://www.push-service.example")
  /**
   * One worker and a queue of four: a task submitted while the worker is busy and the queue is
   * full is dropped silently. The thread exits after 30 idle seconds.
   */
  private val receiptIo = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
    ArrayBlockingQueue(4), ThreadPoolExecutor.DiscardPolicy()).apply { allowCoreThreadTimeOut(true) }
  /**
   * A tag needs one of the listed categories plus a 1–64 character suffix of letters, digits or
   * hyphens.
   */
  private val tagPattern = Regex("""^veltarex-(call|community|signal|gigax|owner_message|group_digest|hot_listing|test)-[a-zA-Z0-9-]{1,64}$""")
  /**
   * Group 1 captures the UUID-shaped id that `backgroundReceipt` reports.
   */
  private val testPattern = Regex("""^chitu-test-([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})$""")
  fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("veltarex_native_push", Context.MODE_PRIVATE)
  /**
   * Builds a new formatter on each call, so no formatter state is shared between threads.
   */
  fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
  @Synchronized
  fun record(context: Context, stage: String, tag: String, reason: String? = null) {
    // Unknown stages and malformed tags are dropped without error.
    if (stage !in listOf("received", "blocked", "clicked") || !tag.matches(tagPattern)) return
    val prefs = preferences(context)
    // A corrupt stored list starts over as an empty list.
    val eventsJson = try { JSONArray(prefs.getString("diagnosticEvents", "[]")) } catch (_: Exception) { JSONArray() }
    val last = eventsJson.optJSONObject(eventsJson.length() - 1)
    // With no stored timestamp the default 0 makes the delta huge, so no duplicate check applies.
    // A clock that moved backward gives a negative delta, so the event is kept.
    val deltaTime = System.currentTimeMillis() - prefs.getLong("diagnosticLastEventMs", 0L)
    // Ignore a repeat of the last event within two seconds.
    if (last?.optString("stage") == stage && last.optString("eventTag") == tag && deltaTime in 0..2000) return
    // Keep at most the 29 newest events before appending the new one.
    val out = JSONArray()
    // With 35 stored events, i runs from 6 to 34, keeping 29. The appended event makes 30.
    for (i in maxOf(0, eventsJson.length() - 29) until eventsJson.length()) out.put(eventsJson[i])
    val event = JSONObject().put("at", now()).put("stage", stage).put("eventTag", tag)
    // An invalid reason is left out, but the event is still recorded.
    if (reason?.matches(Regex("^[A-Z][A-Z0-9_]{0,47}$")) == true) event.put("reason", reason)
    out.put(event)
    // `commit` writes synchronously, so the next synchronized call reads this list.
    prefs.edit().putString("diagnosticEvents", out.toString()).putLong("diagnosticLastEventMs", System.currentTimeMillis()).commit()
  }
  /**
   * Any parse failure yields an empty list rather than an exception.
   */
  fun events(context: Context): List<Any?> = try { jsonArray(JSONArray(preferences(context).getString("diagnosticEvents", "[]"))) } catch (_: Exception) { emptyList() }
  fun jsonMap(value: JSONObject): Map<String, Any?> = value.keys().asSequence().associateWith { jsonValue(value[it]) }
  private fun jsonArray(value: JSONArray): List<Any?> = (0 until value.length()).map { jsonValue(value[it]) }
  /**
   * Converts `JSONObject.NULL` to null and recurses into nested objects and arrays.
   */
  private fun jsonValue(value: Any?): Any? = when { value == JSONObject.NULL -> null; value is JSONObject -> jsonMap(value); value is JSONArray -> jsonArray(value); else -> value }
  fun reportReceipt(context: Context, id: String, stage: String) {
    if (!id.matches(Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$")) || stage !in listOf("received", "clicked")) return
    request(context, "test-receipt", JSONObject().put("testId", id).put("stage", stage))
  }
  fun backgroundReceipt(context: Context, tag: String) {
    val id = testPattern.matchEntire(tag)?.groupValues?.get(1) ?: return
    // Any exception from the network call is swallowed, so a failed receipt is lost.
    receiptIo.execute { try { reportReceipt(context.applicationContext, id, "received") } catch (_: Exception) {} }
  }
  @Synchronized
  private fun credential(context: Context): String {
    val prefs = preferences(context)
    prefs.getString("credential", "")?.takeIf { it.isNotEmpty() }?.let { return it }
    val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE).also { prefs.edit().putString("credential", it).commit() }
  }
  fun request(context: Context, path: String, body: JSONObject?): JSONObject {
    val connection = URL("$origin/api/public/alpha/push/$path").openConnection() as HttpURLConnection
    // A 3xx reply is not followed; it falls through to the status check and fails.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    // This runs even for member-bind, because that body still carries the credential.
    val generatedCredential = credential(context)
    // member-bind authenticates with the member token and sends the device credential in the body.
    val auth = if (path == "member-bind") {
      MemberTokenStore.read(context) ?: throw IllegalStateException("请先登录赤兔账号")
    } else {
      generatedCredential
    }
    connection.setRequestProperty("Authorization", "Bearer $auth")
    connection.setRequestProperty("Origin", origin)
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    connection.setRequestProperty("X-Veltarex-Client", "native")
    connection.setRequestProperty("X-Veltarex-App-Build", versionCode.toString())
    connection.setRequestProperty("X-Veltarex-App-Version", packageInfo.versionName ?: "")
    connection.setRequestProperty("Content-Type", "application/json")
    try {
      body?.let {
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The body is copied through its string form, so the caller's object is not changed.
        val payload = if (path == "member-bind") JSONObject(it.toString()).put("credential", generatedCredential) else it
        connection.outputStream.use { output -> output.write(payload.toString().toByteArray(StandardCharsets.UTF_8)) }
      }
      // Without a body this is a GET, and reading the code sends the request.
      val status = connection.responseCode
      // The error stream may be null, so the body is then read as empty.
      val input = if (status >= 400) connection.errorStream else connection.inputStream
      val output = ByteArrayOutputStream()
      input?.use { stream ->
        val buffer = ByteArray(4096)
        // Reading stops with IllegalStateException once the total would pass 65,536 bytes.
        while (true) { val read = stream.read(buffer); if (read < 0) break; check(output.size() + read <= 65_536) { "服务响应过大" }; output.write(buffer, 0, read) }
      }
      // A non-JSON body becomes an empty object, so the error falls back to the status message.
      val responseJson = try { JSONObject(output.toString("UTF-8")) } catch (_: Exception) { JSONObject() }
      if (status !in 200..299) error(responseJson.optString("error", "服务请求失败（$status）"))
      return responseJson
    } finally {
      // Runs even when writing, reading or the status check throws.
      connection.disconnect()
    }
  }
}
