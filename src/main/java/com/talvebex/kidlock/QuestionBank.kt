/*
 * Keeps one in-memory question list, built once from the bundled JSON asset followed by
 * SettingsStore's custom questions, then grown by append and filtered by grade and subject. load
 * must run first: append silently does nothing before it, and forGrade would throw on the
 * uninitialized lateinit list.
 */
package com.talvebex.kidlock

import android.content.Context
import org.json.JSONObject

object QuestionBank {
    // 内置题库 + 自定义题库合并，custom 在后
    lateinit var all: List<Question>

    fun load(ctx: Context) {
        // Later calls keep the existing list, so custom questions saved afterwards reach it only
        // through append.
        if (::all.isInitialized) return
        val builtin = parseAssets(ctx, "question_bank.json")
        val custom  = SettingsStore.loadCustomQuestions(ctx)
        all = builtin + custom
    }

    private fun parseAssets(ctx: Context, name: String): List<Question> {
        val txt = ctx.assets.open(name).bufferedReader().use { it.readText() }
        val arr = JSONObject(txt).getJSONArray("questions")
        val list = mutableListOf<Question>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val optArr = o.getJSONArray("options")
            // set is not read from the asset, so built-in questions keep the empty default.
            list += Question(
                id = o.getString("id"),
                grade = o.getInt("grade"),
                subject = o.getString("subject"),
                stem = o.getString("stem"),
                options = (0 until optArr.length()).map { optArr.getString(it) },
                answer = o.getInt("answer"),
                explain = o.optString("explain")
            )
        }
        return list
    }

    /** 增量追加 */
    fun append(qs: List<Question>) {
        if (!::all.isInitialized) return
        all = all + qs
    }

    /** 某年级+科目清单的全部题目 */
    fun forGrade(grade: Int, subjects: List<String>): List<Question> =
        all.filter { it.grade == grade && subjects.contains(it.subject) }
}
