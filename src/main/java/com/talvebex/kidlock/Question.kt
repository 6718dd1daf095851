/*
 * Holds one quiz question and turns it into a JSON object whose keys match those QuestionBank
 * parses, plus set.
 */
package com.talvebex.kidlock

import org.json.JSONArray
import org.json.JSONObject

data class Question(
    val id: String,
    val grade: Int,
    val subject: String,
    val stem: String,
    val options: List<String>,
    val answer: Int,
    val explain: String,
    val set: String = ""          // 套题 id
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("grade", grade); put("subject", subject); put("stem", stem)
        // Options are written as a JSON array in list order.
        put("options", JSONArray().apply { options.forEach { put(it) } })
        put("answer", answer); put("explain", explain); put("set", set)
    }
}
