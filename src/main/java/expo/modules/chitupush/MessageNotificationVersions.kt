/*
 * Gates repeated message pushes by keeping a version counter per tag in the shared push
 * preferences. A later payload with the same tag must carry a strictly greater whole number.
 */
package expo.modules.chitupush

import android.content.Context
import org.json.JSONObject

/**
 * Keeps, per eventTag, the highest whole messageVersion accepted for version-2 message payloads.
 */
internal object MessageNotificationVersions {
  /**
   * A payload whose version is not a whole number above the one kept for its tag is stale. The
   * first version for a tag is accepted.
   */
  @Synchronized
  fun accept(context: Context, data: JSONObject): Boolean {
    // A value of 6.0 passes as 6. A value of 7.5, or a string such as "5", returns false before
    // storage is touched.
    val version = (data.opt("messageVersion") as? Number)
      ?.takeIf { it.toDouble() == it.toLong().toDouble() }
      ?.toLong() ?: return false
    val prefs = PushNativeStore.preferences(context)
    val key = "messageVersion:${data.optString("eventTag", "")}"
    if (prefs.contains(key) && version <= prefs.getLong(key, 0L)) return false
    return prefs.edit().putLong(key, version).commit()
  }
}
