/*
 * Keeps the app's settings in one private SharedPreferences file: parent password hash, grade,
 * frequency, whitelist, AI keys, lock duration and last overlay time. Custom offline questions are
 * stored separately as a JSON array file in the app's files directory. Adding questions reads the
 * whole file, appends to the list and writes it all back. Passwords are stored only as SHA-256 hex
 * digests, and checks compare digests.
 */
package com.talvebex.kidlock

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/** 简单配置存储：家长密码、年级、白名单、阈值、自定义题库、AI key 等 */
object SettingsStore {
    private const val DEFAULT_QWEN_KEY =
        "YOUR_QWEN_API_KEY"

    private const val DEFAULT_DS_KEY =
        "YOUR_DS_API_KEY"

    private const val PREFS = "kidlock_prefs"
    private const val KEY_PWD = "pwd_hash"
    private const val KEY_GRADE = "grade"
    private const val KEY_FREQ = "freq"
    private const val KEY_WL = "whitelist"
    private const val CUSTOM_FILE = "custom_questions.json"

    /**
     * Every accessor fetches the same preferences by name. Setters use apply(), so values are
     * visible to later reads at once while the disk write finishes in the background.
     */
    private fun p(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPassword(ctx: Context) = p(ctx).contains(KEY_PWD)
    /** 首次引导是否已完成。 */
    fun isOnboarded(ctx: Context) = p(ctx).getBoolean("onboarded", false)
    fun setOnboarded(ctx: Context, v: Boolean = true) = p(ctx).edit().putBoolean("onboarded", v).apply()

    fun setPassword(ctx: Context, pwd: String) =
        p(ctx).edit().putString(KEY_PWD, sha256(pwd)).apply()

    /**
     * If no password is set, the default "" can never equal a 64-character digest, so the check
     * returns false.
     */
    fun checkPassword(ctx: Context, pwd: String) =
        p(ctx).getString(KEY_PWD, "") == sha256(pwd)

    fun getGrade(ctx: Context) = p(ctx).getInt(KEY_GRADE, 1)
    fun setGrade(ctx: Context, g: Int) = p(ctx).edit().putInt(KEY_GRADE, g).apply()
    fun getFreq(ctx: Context) = p(ctx).getInt(KEY_FREQ, 0)
    fun setFreq(ctx: Context, f: Int) = p(ctx).edit().putInt(KEY_FREQ, f).apply()

    /**
     * The result is copied into a new mutable set, so callers can edit it without touching the set
     * SharedPreferences returned; unset gives an empty set.
     */
    fun getWhitelist(ctx: Context): MutableSet<String> =
        p(ctx).getStringSet(KEY_WL, emptySet())!!.toMutableSet()
    fun setWhitelist(ctx: Context, s: Set<String>) =
        p(ctx).edit().putStringSet(KEY_WL, s).apply()

    /**
     * The stored value wins once set; the constant is returned when the key is absent or null.
     */
    fun getQwenKey(ctx: Context): String = p(ctx).getString("qwen_key", DEFAULT_QWEN_KEY) ?: DEFAULT_QWEN_KEY
    /**
     * Trimmed so stray spaces from pasting are not stored.
     */
    fun setQwenKey(ctx: Context, k: String) = p(ctx).edit().putString("qwen_key", k.trim()).apply()

    fun getDsKey(ctx: Context): String = p(ctx).getString("ds_key", DEFAULT_DS_KEY) ?: DEFAULT_DS_KEY
    fun setDsKey(ctx: Context, k: String) = p(ctx).edit().putString("ds_key", k.trim()).apply()

    fun getLockSeconds(ctx: Context) = p(ctx).getInt("lock_seconds", 60)
    fun setLockSeconds(ctx: Context, s: Int) = p(ctx).edit().putInt("lock_seconds", s).apply()

    fun getLastOverlay(ctx: Context) = p(ctx).getLong("last_overlay", 0L)
    fun setLastOverlay(ctx: Context, t: Long) = p(ctx).edit().putLong("last_overlay", t).apply()

    // ---------------- 自定义题库（离线） ----------------
    fun loadCustomQuestions(ctx: Context): List<Question> {
        // An object missing a required field is skipped; any other read or parse failure makes
        // the whole result empty. A missing explain becomes "".
        return try {
            val f = File(ctx.filesDir, CUSTOM_FILE)
            if (!f.exists()) emptyList() else {
                val arr = JSONArray(f.readText())
                (0 until arr.length()).mapNotNull { i -> try {
                    val o = arr.getJSONObject(i)
                    val optsArr = o.getJSONArray("options")
                    val opts = (0 until optsArr.length()).map { optsArr.getString(it) }
                    Question(
                        id = o.getString("id"),
                        grade = o.getInt("grade"),
                        subject = o.getString("subject"),
                        stem = o.getString("stem"),
                        options = opts,
                        answer = o.getInt("answer"),
                        explain = o.optString("explain")
                    )
                } catch (e: Exception) { null } }
            }
        } catch (e: Exception) { emptyList() }
    }

    fun addCustomQuestion(ctx: Context, q: Question) {
        addCustomQuestions(ctx, listOf(q))
    }

    /** 一次性写入多道题。 */
    fun addCustomQuestions(ctx: Context, qs: List<Question>) {
        // Rewrites the full file each time; ids are not checked, so adding the same question twice
        // keeps both.
        val all = loadCustomQuestions(ctx).toMutableList()
        all.addAll(qs)
        saveCustom(ctx, all)
    }
    fun resetCustom(ctx: Context) { File(ctx.filesDir, CUSTOM_FILE).delete() }

    private fun saveCustom(ctx: Context, list: List<Question>) {
        val arr = JSONArray()
        // Uses the same field names loadCustomQuestions reads, so saved questions load back
        // unchanged.
        list.forEach { q ->
            arr.put(JSONObject().apply {
                put("id", q.id); put("grade", q.grade); put("subject", q.subject)
                put("stem", q.stem)
                val o = JSONArray(); q.options.forEach { o.put(it) }; put("options", o)
                put("answer", q.answer); put("explain", q.explain)
            })
        }
        File(ctx.filesDir, CUSTOM_FILE).writeText(arr.toString())
    }

    private fun sha256(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, for example 10 becomes "0a" and -1 becomes
        // "ff", giving 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }
}
