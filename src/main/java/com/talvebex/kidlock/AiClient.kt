/*
 * Turns a photo of a textbook page into multiple-choice questions by chaining two OpenAI-style
 * chat-completion calls on a background thread. generateFromPhoto reads both keys from
 * SettingsStore and sends the downscaled JPEG to the vision model, which returns a knowledge
 * summary. That summary goes into a prompt for the text model, and parseQuestions turns the
 * model's JSON reply into Question objects. Any failure is thrown inside the thread and reported
 * through Callback.onError: a missing key, an HTTP error, a malformed response or an empty parse
 * result.
 */
package com.talvebex.kidlock

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 双模型流水线：
 *  - 通义（视觉 qwen3-vl-plus）：识别教材照片内容、总结知识点。
 *  - DeepSeek（文本）：基于知识点出单项选择题（题干/不重复/对错明确）。
 */
object AiClient {
    const val PHOTO_COUNT = 3

    /**
     * Both methods are called on the worker thread started by generateFromPhoto, not on the
     * caller's thread, so UI updates must be posted back by the implementer.
     */
    interface Callback {
        fun onDone(questions: List<Question>)
        fun onError(msg: String)
    }

    fun generateFromPhoto(ctx: Context, bitmap: Bitmap, grade: Int, subject: String, cb: Callback) {
        // A one-element list, so parseQuestions forces every question's subject to the requested
        // one.
        val subjects = listOf(subject)
        Thread {
            try {
                val qwenKey = SettingsStore.getQwenKey(ctx)      // 通义：识图
                val dsKey = SettingsStore.getDsKey(ctx)          // DeepSeek：出题
                // error() throws IllegalStateException, and the catch below passes its message to
                // onError. Both keys are checked before any network call, so nothing is sent when
                // either is missing.
                if (qwenKey.isBlank()) error("未配置通义（识图）密钥，请在家长端→AI出题设置里填写")
                if (dsKey.isBlank()) error("未配置 DeepSeek（出题）密钥，请在家长端→AI出题设置里填写")

                // ── 第1步：通义视觉模型，识别照片 → 知识点总结 ──
                val visionBody = JSONObject().apply {
                    put("model", "qwen3-vl-plus")
                    put("temperature", 0.2)
                    put("messages", JSONArray().put(JSONObject().apply {
                        put("role", "user")
                        put("content", JSONArray().apply {
                            put(JSONObject().put("type", "text").put("text",
                                "这是孩子（第" + grade + "年级）教材的一页照片。请仔细识别图中文字内容，并总结出其中适合给第"
                                        + grade + "年级学生出选择题的知识点，用不超过300字的中文列出。只输出知识点总结本身。"))
                            // The image travels inline as a data URL, so toBase64 shrinks it first
                            // to keep the request body bounded.
                            put(JSONObject().put("type", "image_url").put("image_url",
                                JSONObject().put("url", "data:image/jpeg;base64," + toBase64(bitmap))))
                        })
                    }))
                }
                // The summary text is used as returned, with no validation, and is appended
                // verbatim to the second prompt.
                val knowledge = chat("https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions", qwenKey, visionBody)

                // ── 第2步：DeepSeek 文本模型，基于知识点出 3 道严格的单选题 ──
                val prompt = "你是给第" + grade + "年级学生出" + subject + "题的老师。只出" + subject + "科目的题，严格不超纲。"
                val textBody = JSONObject().apply {
                    put("model", "deepseek-chat")
                    put("temperature", 0.3)
                    put("messages", JSONArray().put(JSONObject().apply {
                        put("role", "user")
                        // The requested schema matches what parseQuestions reads: stem, exactly 4
                        // options, answer as an index 0–3, explain and subject.
                        put("content", prompt +
                                "根据以下教材知识点，出 3 道单项选择题。\n" +
                                "每题4个选项，有且只有1个正确答案，选项之间不能互相重复或互相包含。\n" +
                                "只输出 JSON 数组，不要任何其他文字，格式：\n" +
                                "[{\"stem\":\"题干\",\"options\":[\"A内容\",\"B内容\",\"C内容\",\"D内容\"],\"answer\":0,\"explain\":\"解析\",\"subject\":\"" + subject + "\"}]\n" +
                                "其中 answer 为正确选项的下标(0-3)，subject 固定填\"" + subject + "\"。\n\n" +
                                "教材知识点：\n" + knowledge)
                    }))
                }
                val raw = chat("https://api.deepseek.com/chat/completions", dsKey, textBody)
                // Malformed items are dropped one by one, so the list can hold fewer than the 3
                // questions asked for; only an empty result is treated as failure.
                val list = parseQuestions(raw, grade, subjects)
                if (list.isEmpty()) error("AI 返回的题目格式无法解析，请重拍或重试")
                cb.onDone(list)
            } catch (e: Exception) {
                // Some exceptions have a null message, so toString() is used to give onError a
                // non-null text.
                cb.onError(e.message ?: e.toString())
            }
        }.start()
    }

    /**
     * Scales so the longer side is at most 1280 while keeping the aspect ratio. For example,
     * 4000×3000 gives scale 0.32 and a 1280×960 result; images already within bounds are left as
     * they are. NO_WRAP keeps line breaks out of the data URL.
     */
    private fun toBase64(bitmap: Bitmap): String {
        var bmp = bitmap
        val maxSide = 1280
        if (bmp.width > maxSide || bmp.height > maxSide) {
            val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        }
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    // 通用 OpenAI 兼容 chat 调用，返回 message.content
    private fun chat(urlStr: String, key: String, body: JSONObject): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 20000
            conn.readTimeout = 120000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer " + key)
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null for some failures, in which case the body is treated as
            // empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // Prefers the API's error.message and falls back to the first 200 characters of
                // the raw body. A 401 with {"error":{"message":"bad key"}} becomes
                // "AI接口错误(401)：bad key".
                val msg = try { JSONObject(text).optJSONObject("error")?.optString("message") } catch (e: Exception) { null } ?: text.take(200)
                error("AI接口错误($code)：" + msg)
            }
            // Only the first choice is used. If choices, message or content is missing, a
            // JSONException is thrown and ends up in onError.
            return JSONObject(text).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            conn.disconnect()
        }
    }

    /**
     * Cuts from the first '[' to the last ']' so that prose or code fences around the array are
     * tolerated. For "```json\n[{...}]\n```" only "[{...}]" is parsed. Text with no brackets, or
     * JSON that fails to parse, yields an empty list rather than an exception.
     */
    private fun parseQuestions(text: String, grade: Int, subjects: List<String>): List<Question> {
        val s = text.indexOf('[')
        val e = text.lastIndexOf(']')
        if (s < 0 || e <= s) return emptyList()
        val arr = try { JSONArray(text.substring(s, e + 1)) } catch (ex: Exception) { return emptyList() }
        val out = ArrayList<Question>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val stem = o.optString("stem").trim()
            val opts = o.optJSONArray("options") ?: continue
            // A question is kept only with a non-blank stem, exactly 4 non-blank options and an
            // answer in 0..3.
            if (stem.isEmpty() || opts.length() != 4) continue
            val options = ArrayList<String>()
            var ok = true
            for (k in 0 until 4) { val v = opts.optString(k).trim(); if (v.isEmpty()) { ok = false; break }; options.add(v) }
            if (!ok) continue
            val ans = o.optInt("answer", -1)
            if (ans !in 0..3) continue
            var sub = o.optString("subject", subjects[0])
            if (!subjects.contains(sub)) sub = subjects[0]
            // Ids combine the current time and the array index, so questions in one batch get
            // distinct ids.
            out.add(Question("ai-" + System.currentTimeMillis() + "-" + i, grade, sub, stem, options, ans, o.optString("explain")))
        }
        return out
    }
}
