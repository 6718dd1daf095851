/*
 * Sends events as JSON POSTs, starting a new background thread for each one. Each event is tagged
 * with a random per-device id and the grade from SettingsStore. Errors are swallowed both while
 * building the body and during the network call, so callers never see a failure or wait on the
 * network.
 */
package com.talvebex.kidlock

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/** 上报到服务器。设备唯一 ID 持久化在本地，上报失败不影响本地功能。 */
object Reporter {
    const val BASE = "https://reports.example/kidlock"

    private val main = Handler(Looper.getMainLooper())

    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("kidlock_prefs", Context.MODE_PRIVATE)
        // The first call creates and saves a random UUID, and later calls return the stored value.
        p.getString("device_uuid", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("device_uuid", id).apply()
        return id
    }

    /** 上报事件，静默、不阻塞 */
    fun report(ctx: Context, event: String, meta: JSONObject? = null) {
        try {
            val body = JSONObject().apply {
                put("deviceId", deviceId(ctx))
                put("event", event)
                put("grade", SettingsStore.getGrade(ctx))
                meta?.let { put("meta", it) }
            }
            thread(name = "report-$event") {
                try {
                    val c = URL("$BASE/api/report").openConnection() as HttpURLConnection
                    c.requestMethod = "POST"
                    c.connectTimeout = 8000
                    c.readTimeout = 8000
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading the response code is what actually sends the request; the status
                    // itself is ignored.
                    c.responseCode // 触发请求
                    c.disconnect()
                } catch (e: Exception) { /* 静默 */ }
            }
        } catch (e: Exception) {}
    }

    /**
     * Queues f on the main looper, so it runs later on the UI thread whatever thread calls this.
     */
    fun runOnMain(f: () -> Unit) {
        main.post { f() }
    }
}
