/*
 * Keeps an append-only history of answers in answer_log.json under filesDir and computes totals
 * from it. log reads the whole file, appends one entry, trims the array to the newest MAX entries
 * and rewrites the file. stats rereads the file and aggregates it, and clear resets it to an empty
 * array. log and clear swallow every I/O error, so a failed write silently drops the entry.
 */
package com.talvebex.kidlock

import android.content.Context
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/** 答题记录 + 统计：每次作答追加一条到 JSON 文件。 */
object AnswerLog {
    private fun file(ctx: Context) = File(ctx.filesDir, "answer_log.json")
    private const val MAX = 5000

    fun log(ctx: Context, q: Question, correct: Boolean) {
        try {
            val arr = loadArr(ctx)
            val o = JSONObject()
            o.put("ts", System.currentTimeMillis())
            o.put("grade", q.grade)
            o.put("subject", q.subject)
            o.put("set", q.set)
            o.put("correct", correct)
            arr.put(o)
            // Evicts the oldest entries from the front. At 5000 entries plus one new entry, index
            // 0 is removed and the count returns to 5000.
            while (arr.length() > MAX) arr.remove(0)
            file(ctx).writeText(arr.toString())
        } catch (e: Exception) { }
    }

    /**
     * A missing, blank or corrupt file reads as an empty array, so the first log call creates the
     * file.
     */
    private fun loadArr(ctx: Context): JSONArray = try {
        val t = file(ctx).readText(); if (t.isBlank()) JSONArray() else JSONArray(t)
    } catch (e: Exception) { JSONArray() }

    /**
     * Local midnight of the current day, in the device's default time zone.
     */
    private fun dayStart(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** total/totalCorrect 全部；today/todayCorrect 今日；bySet: set -> Pair(总作答, 正确) */
    fun stats(ctx: Context): Map<String, Any> {
        val arr = loadArr(ctx)
        val todayStart = dayStart()
        var total = 0; var totalCorrect = 0; var today = 0; var todayCorrect = 0
        val bySet = LinkedHashMap<String, Pair<Int, Int>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val c = if (o.optBoolean("correct", false)) 1 else 0
            val s = o.optString("set", "")
            total++; totalCorrect += c
            // An entry without ts counts as 0 and so never counts toward today. Entries without
            // set are grouped under "".
            if (o.optLong("ts", 0L) >= todayStart) { today++; todayCorrect += c }
            val cur = bySet[s] ?: Pair(0, 0)
            bySet[s] = Pair(cur.first + 1, cur.second + c)
        }
        // Values are boxed as Any, so callers must cast. bySet keeps the order in which each set
        // first appears.
        return mapOf(
            "total" to total, "totalCorrect" to totalCorrect,
            "today" to today, "todayCorrect" to todayCorrect, "bySet" to bySet
        )
    }

    fun clear(ctx: Context) { try { file(ctx).writeText("[]") } catch (e: Exception) { } }
}
