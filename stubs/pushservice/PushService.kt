// Stand-in for the push service under /api/public/alpha/push/ (the real one can't be reached
// here): the JDK's HTTP server on 127.0.0.1, keeping each device's state by its bearer credential.
package pushservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties
import java.util.UUID
import org.json.JSONObject

class PushService {
  class Device {
    var subscribed = false
    var userId: String? = null
    var generation = 0L
    var subscription: JSONObject? = null
  }

  /** The server's own settings, as `config` answers them. */
  val settings: JSONObject = JSONObject()
    .put("deliveryEnabled", true)
    .put("nativeEnabled", true)
    .put("nativeProvider", "onesignal")
    .put("memberAccessEnabled", true)
  private val members = Properties().apply { PushService::class.java.getResourceAsStream("members.properties")!!.use { load(it) } }
  /** Each device by its credential. */
  val devices = HashMap<String, Device>()
  /** The stages receipted for each test id. */
  val receipts = HashMap<String, MutableList<String>>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val origin get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/api/public/alpha/push/") { exchange ->
      val (status, body) = try {
        answer(exchange)
      } catch (e: Exception) {
        400 to failure(e.message ?: "bad request")
      }
      val bytes = body.toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  private fun failure(error: String) = JSONObject().put("error", error)

  @Synchronized
  private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
    val text = exchange.requestBody.reader().use { it.readText() }
    val body = if (text.isBlank()) JSONObject() else JSONObject(text)
    val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
    if (bearer.isEmpty()) return 401 to failure("missing bearer credential")
    val device by lazy { devices.getOrPut(bearer) { Device() } }
    val ok = JSONObject().put("ok", true)
    return when ("${exchange.requestMethod} ${exchange.requestURI.path.removePrefix("/api/public/alpha/push/")}") {
      "GET config" -> 200 to JSONObject(settings.toString())
      "GET diagnostics" -> 200 to JSONObject()
        .put("subscribed", device.subscribed)
        .put("deliveryEnabled", device.subscribed && settings.getBoolean("deliveryEnabled"))
        .put("userId", device.userId)
      "POST member-bind" -> {
        val userId = members.getProperty(bearer) ?: return 401 to failure("unknown member token")
        val credential = body.optString("credential")
        if (credential.isEmpty()) return 400 to failure("missing device credential")
        val bound = devices.getOrPut(credential) { Device() }
        bound.userId = userId
        bound.generation++
        200 to ok.put("userId", userId).put("generation", bound.generation)
      }
      "POST subscribe" -> {
        val registrationId = body.optString("registrationId")
        if (runCatching { UUID.fromString(registrationId).toString() != registrationId.lowercase() }.getOrDefault(true)) {
          return 400 to failure("invalid registrationId")
        }
        device.subscribed = true
        device.subscription = body
        200 to JSONObject(body.toString()).put("ok", true)
      }
      "POST unsubscribe" -> {
        device.subscribed = false
        device.subscription = null
        200 to ok
      }
      "POST test" -> {
        if (!device.subscribed) return 409 to failure("device not subscribed")
        val testId = UUID.randomUUID().toString()
        receipts[testId] = ArrayList()
        // The real service now sends the test push through OneSignal; here it is only announced.
        println("push service: test push chitu-test-$testId queued")
        200 to ok.put("testId", testId)
      }
      "POST test-receipt" -> {
        val stages = receipts[body.optString("testId")] ?: return 404 to failure("unknown test")
        stages += body.getString("stage")
        200 to ok
      }
      else -> 404 to failure("unknown path")
    }
  }
}
