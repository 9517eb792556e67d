/*
 * Persists one member token under a single key in a private preferences file, and reads it back as
 * null when it is absent. Writes use a synchronous commit, so a caller learns at once whether
 * storage failed.
 */
package expo.modules.chitupush

import android.content.Context

/**
 * The member token, kept in its own private preferences file apart from the push state.
 */
internal object MemberTokenStore {
  private const val prefsName = "veltarex_member_session"

  fun read(context: Context): String? =
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("token", null)

  /**
   * A null token removes the stored one. The write is committed, and a failed commit throws.
   */
  fun write(context: Context, token: String?) {
    val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
    if (token == null) editor.remove("token") else editor.putString("token", token)
    check(editor.commit()) { "账号安全存储不可用" }
  }
}
